package ralleren.ncs;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver that PermissionsDialog asks the user to activate. Its policies are in
 * res/xml/device_admin.xml.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
