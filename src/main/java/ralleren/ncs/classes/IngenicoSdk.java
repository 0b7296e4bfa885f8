/*
 * Wraps the card-reader payment SDK for the app. It chooses how the reader connects, and once a
 * user session exists it runs firmware checks, device setup, card sale requests and transaction
 * updates. Control enters through setupRoamSDK and loginSuccess, and most follow-up work goes back
 * to the shared taxiPlexer object, which holds the selected Bluetooth device, shows the picker and
 * setup flows, and receives every status and error message as a toast. SDK calls report back
 * through callbacks; each callback first closes the progress dialog opened by onLoadingStart, then
 * treats response code 0 as success. checkFirmwareUpdate(true) starts a setup pass that chains
 * into checkDeviceSetup.
 */
package ralleren.ncs.classes;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.ingenico.mpos.sdk.Ingenico;
import com.ingenico.mpos.sdk.callbacks.CheckDeviceSetupCallback;
import com.ingenico.mpos.sdk.callbacks.CheckFirmwareUpdateCallback;
import com.ingenico.mpos.sdk.callbacks.EmailReceiptCallback;
import com.ingenico.mpos.sdk.callbacks.LogoffCallback;
import com.ingenico.mpos.sdk.callbacks.UpdateFirmwareCallback;
import com.ingenico.mpos.sdk.callbacks.UpdateTransactionCallback;
import com.ingenico.mpos.sdk.constants.FirmwareUpdateAction;
import com.ingenico.mpos.sdk.data.Amount;
import com.ingenico.mpos.sdk.data.FirmwareInfo;
import com.ingenico.mpos.sdk.data.Product;
import com.ingenico.mpos.sdk.request.CreditSaleTransactionRequest;
import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.data.Device;

import ralleren.regencycab.R;

import java.util.ArrayList;
import java.util.List;

import static ralleren.ncs.AVL_Service.prefs;
import static ralleren.ncs.TaxiPlexer.taxiPlexer;

public class IngenicoSdk {
    /**
     * Used for permission checks, preference writes and resource lookups, and as the owner of
     * every dialog this class builds.
     */
    private Context context;
    /**
     * One progress dialog is reused across steps: onLoadingStart changes its message while it is
     * showing and otherwise creates a new one, and onLoadingFinish dismisses it but keeps the
     * reference.
     */
    private ProgressDialog progressDialog;

    /**
     * Static handle to the SDK singleton, reassigned by every constructor call; the methods below
     * call Ingenico.getInstance() directly rather than reading this field.
     */
    public static Ingenico ingenico;

    /**
     * Written by loginSuccess and static, so the last logged-in name is visible through any
     * instance; the same value is also stored in preferences under USER_NAME.
     */
    public static String userName = "";
    public static String userPassword = "";

    public static String API_KEY = "";
    public static String HOSTNAME = "";
    public static String CLIENT_VERSION = "";

    /**
     * Within this class it is read only by doFirmwareUpdate and set to false only after a
     * successful logoff; setting it to true is left to callers.
     */
    public boolean isIngenicoLogin = false;
    /**
     * Holds the last type passed to setupRoamSDK and defaults to AudioJack. While it is AudioJack,
     * every SDK request in this class first turns the loudspeaker off through taxiPlexer.
     */
    private CommunicationType commType = CommunicationType.AudioJack;

    /**
     * Device types the SDK is given for audio-jack readers; the constructor adds RP450c, so a new
     * instance holds exactly that one entry.
     */
    public List<DeviceType> audioJackDeviceTypes = new ArrayList<>();

    /**
     * Set once setupRoamSDK passes the permission check, even if the later connection attempt
     * fails; nothing in this class resets it.
     */
    public boolean isSetupRoamSDKCalled = false;

    /**
     * Adds the one audio-jack device type and caches the SDK singleton. No connection and no SDK
     * initialization happen until setupRoamSDK is called.
     */
    public IngenicoSdk(Context context) {
        audioJackDeviceTypes.add(DeviceType.RP450c);

        ingenico = Ingenico.getInstance();

        this.context = context;
    }

    /**
     * Configures the reader link only when all six Bluetooth, location and audio permissions are
     * granted; otherwise it shows a toast and leaves the SDK untouched. AudioJack sets the type to
     * RP450c and initializes the SDK at once. Other communication types also set RP450c, then
     * either reopen the device picker after a device-type change or reuse
     * taxiPlexer.selectedBluetoothDevice.
     */
    public void setupRoamSDK(CommunicationType communicationType, DeviceType deviceType, boolean isDeviceTypeChange) {
        try {
            commType = communicationType;
            // The permissions are checked together, so a single missing one sends control to the
            // toast branch and none of the SDK calls run.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.MODIFY_AUDIO_SETTINGS) ==
                    PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED) {
                // Set before branching, so it records that setup was attempted with permissions in
                // place, whichever connection path follows.
                isSetupRoamSDKCalled = true;
                if (CommunicationType.AudioJack == communicationType) {
                    // The device type and the audio-jack list are given to the SDK before
                    // initialize, so the SDK starts with both already set; initialize receives the
                    // application context rather than the activity.
                    Ingenico.getInstance().device().setDeviceType(DeviceType.RP450c);
                    Ingenico.getInstance().device().setAudioJackDeviceTypes(audioJackDeviceTypes);
                    Ingenico.getInstance().device().initialize(context.getApplicationContext());
                } else {
                    // Non-audio links also start as RP450c here; the deviceType argument only
                    // feeds the IS_DEVICE_TYPE_450 flag on the type-change path.
                    Ingenico.getInstance().device().setDeviceType(DeviceType.RP450c);
                    if (isDeviceTypeChange) {
                        // True only for RP450c, e.g. a change to RP350x stores false. The picker
                        // then opens only when the "Ingenico" preference is true; a missing
                        // preference defaults to false, which skips the picker.
                        taxiPlexer.IS_DEVICE_TYPE_450 = deviceType == DeviceType.RP450c;
                        if (prefs.getBoolean("Ingenico", false)) {
                            taxiPlexer.showIngenicoBluetoothDevicesDialog();
                        }
                    } else {
                        // A device whose name contains "usb" in any letter case, e.g. "Reader
                        // USB", connects directly without a pairing check. Other devices connect
                        // only if already paired, otherwise the picker opens. The selected device
                        // and its name must be non-null here, or the exception is reported by the
                        // catch below.
                        if (!taxiPlexer.selectedBluetoothDevice.getName().toLowerCase().contains("usb")) {
                            if (taxiPlexer.isPaired(taxiPlexer.selectedBluetoothDevice)) {
                                connectToBluetoothReader(taxiPlexer.selectedBluetoothDevice);
                            } else {
                                taxiPlexer.showIngenicoBluetoothDevicesDialog();
                            }
                        } else {
                            connectToBluetoothReader(taxiPlexer.selectedBluetoothDevice);
                        }
                    }
                }
            } else {
                // Shown when any one of the six permissions is missing; this method does not ask
                // for permissions or retry.
                taxiPlexer.exceptionToast("Audio Permissions Required, Please restart app");
            }
        } catch (Exception e) {
            // Exceptions become a toast naming the method instead of propagating to the caller;
            // the public methods and callbacks below follow the same pattern.
            String strExecp = "[Exception in IngenicoSdk:setupRoamSDK] \n[" + e.getMessage() + "]";
            taxiPlexer.exceptionToast(strExecp);
        }
    }

    /**
     * Ends the SDK session asynchronously, and the result arrives in LogoffCallbackImpl. For
     * audio-jack readers the loudspeaker is switched off before the request, as before every SDK
     * request in this class.
     */
    public void ingenicoLogOut() {
        try {
            if (commType == CommunicationType.AudioJack)
                taxiPlexer.setLoudSpeaker(false);

            Ingenico.getInstance().user().logOff(new LogoffCallbackImpl());
        } catch (Exception e) {
            String strExecp = "[Exception in IngenicoSdk:ingenicoLogOut] \n[" + e.getMessage() + "]";
            taxiPlexer.exceptionToast(strExecp);
        }
    }

    /**
     * An inner class rather than a static one, so its callback can clear the enclosing instance's
     * isIngenicoLogin flag.
     */
    public class LogoffCallbackImpl implements LogoffCallback {
        @Override
        public void done(Integer responseCode) {
            try {
                // The SDK is released before the response code is checked, so a failed logoff also
                // releases it and leaves isIngenicoLogin unchanged.
                Ingenico.getInstance().release();
                // responseCode is an Integer compared with the int 0, so it is unboxed; a null
                // code would throw and be reported by the catch below.
                if (responseCode == 0) {
                    isIngenicoLogin = false;
                    taxiPlexer.exceptionToast("Ingenico Logged off Successfully");
                } else
                    taxiPlexer.exceptionToast("Ingenico Logoff failed.");
            } catch (Exception e) {
                String strExecp = "[Exception in IngenicoSdk:LogoffCallbackImpl] \n[" + e.getMessage() + "]";
                taxiPlexer.exceptionToast(strExecp);
            }
        }
    }

    /**
     * Continues the pending work after a login: it remembers the user, closes any progress dialog,
     * then runs device setup if taxiPlexer.isDeviceSetupCall is set. Otherwise it marks the
     * session as maintained and sends either a decrypted track-data request, when
     * IS_PREPAID_CARD_REQUEST is set, or a card sale request.
     */
    public void loginSuccess(String user) {
        try {
            userName = user;
            // Stored under the USER_NAME key through PrefHelper as well as in the static field
            // above.
            PrefHelper.set(context, "USER_NAME", user);

            // Closed before taxiPlexer continues, so the next step can open its own progress
            // dialog through onLoadingStart instead of only relabelling this one.
            onLoadingFinish();

            if (taxiPlexer.isDeviceSetupCall)
                taxiPlexer.doIngenicoDeviceSetup();
            else {
                taxiPlexer.IS_SESSION_MAINTAINED = true;
                if (taxiPlexer.IS_PREPAID_CARD_REQUEST)
                    taxiPlexer.decryptedTrackDataRequest();
                else
                    taxiPlexer.ingenicoCardSaleTransRequest();
            }
        } catch (Exception e) {
            String strExecp = "[Exception in IngenicoSdk:loginSuccess] \n[" + e.getMessage() + "]";
            taxiPlexer.exceptionToast(strExecp);
        }
    }

    /**
     * Asks the SDK whether the connected reader needs setup and, if it does, offers a Setup/Cancel
     * dialog whose Setup button hands off to taxiPlexer.doIngenicoDeviceSetup. When no setup is
     * needed, nothing is shown. It is reached only from the firmware check, when no update is
     * pending or when an optional update is declined.
     */
    private void checkDeviceSetup() {
        try {
            if (Ingenico.getInstance().device().connected()) {
                onLoadingStart("Checking if device setup is required", true);

                if (commType == CommunicationType.AudioJack)
                    taxiPlexer.setLoudSpeaker(false);

                Ingenico.getInstance().device().checkDeviceSetup(new CheckDeviceSetupCallback() {
                    @Override
                    public void done(Integer responseCode, Boolean isSetupRequired) {
                        // The progress dialog closes first, so it never stays open over the setup
                        // dialog or the error toast that follows.
                        onLoadingFinish();
                        if (responseCode == 0) {
                            if (isSetupRequired) {
                                taxiPlexer.exceptionToast("Setup required");
                                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                        .setTitle("Setup").setMessage("Setup Required")
                                        .setPositiveButton("Setup", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                taxiPlexer.doIngenicoDeviceSetup();
                                            }
                                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                AlertDialog dialog = builder.create();
                                // With overlay permission the dialog shows over other apps:
                                // TYPE_APPLICATION_OVERLAY from API 26, TYPE_SYSTEM_ALERT before.
                                // Without it the dialog stays a window of the activity.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context))
                                    dialog.getWindow().setType(
                                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                                                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                                                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

                                dialog.show();
                            }
                        } else
                            taxiPlexer.exceptionToast("Error,Check device setup failed with" + getResponseCodeString(responseCode));
                    }
                });
            } else
                taxiPlexer.exceptionToast("Device is not connected");
        } catch (Exception e) {
            String strExecp = "[Exception in IngenicoSdk:checkDeviceSetup] \n[" + e.getMessage() + "]";
            taxiPlexer.exceptionToast(strExecp);
        }
    }

    /**
     * Asks the SDK whether the connected reader has a required or optional firmware update. With
     * isCheckingForSetup true this is the first step of a setup pass: an update is offered with
     * Update/Cancel, and if none is needed checkDeviceSetup runs directly. With false it only
     * reports, with an OK dialog for a pending update or a toast when none is needed. A non-zero
     * response code is shown as text from getResponseCodeString.
     */
    public void checkFirmwareUpdate(final boolean isCheckingForSetup) {
        try {
            if (Ingenico.getInstance().device().connected()) {
                onLoadingStart("Checking if firmware update is required", true);

                if (commType == CommunicationType.AudioJack)
                    taxiPlexer.setLoudSpeaker(false);

                Ingenico.getInstance().device().checkFirmwareUpdate(new CheckFirmwareUpdateCallback() {
                    @Override
                    public void done(Integer responseCode, final FirmwareUpdateAction action, FirmwareInfo firmwareInfo) {
                        onLoadingFinish();
                        if (responseCode == 0) {
                            if (action == FirmwareUpdateAction.Required || action == FirmwareUpdateAction.Optional) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                        .setTitle("Update Firmware").setMessage("Update Firmware " + action.toString());

                                if (isCheckingForSetup) {
                                    builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doFirmwareUpdate();
                                        }
                                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cancelling a required update ends the flow with no
                                            // setup check. Cancelling an optional update continues
                                            // with checkDeviceSetup, as if no update had been
                                            // found.
                                            if (action != FirmwareUpdateAction.Required)
                                                checkDeviceSetup();
                                        }
                                    });
                                } else
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                // Unlike the setup dialog, this one gets no overlay window type
                                // and uses the default type of its context.
                                builder.create().show();
                            } else if (isCheckingForSetup)
                                checkDeviceSetup();
                            else
                                taxiPlexer.exceptionToast("Firmware update not required");
                        } else
                            taxiPlexer.exceptionToast("Error,Check Firmware Update Complete failed with error "
                                    + getResponseCodeString(responseCode));
                    }
                });
            } else
                taxiPlexer.exceptionToast("User not logged in or Device is not connected");
        } catch (Exception e) {
            String strExecp = "[Exception in IngenicoSdk:checkFirmwareUpdate] \n[" + e.getMessage() + "]";
            taxiPlexer.exceptionToast(strExecp);
        }
    }

    /**
     * Starts a firmware update only after four checks pass in order: the login flag is set, a
     * device is connected, the device type is neither G4x nor RP350x, and a selected device exists
     * that is not on audio jack. The first check that fails shows its toast and stops the method.
     * During the update the progress callbacks keep relabelling the same dialog, and done closes
     * it.
     */
    private void doFirmwareUpdate() {
        try {
            if (!this.isIngenicoLogin)
                taxiPlexer.exceptionToast("User not logged in");
            else if (!Ingenico.getInstance().device().connected())
                taxiPlexer.exceptionToast("Device is not connected.");
            else if ((DeviceType.G4x == Ingenico.getInstance().device().getType()) ||
                    (DeviceType.RP350x == Ingenico.getInstance().device().getType()))
                taxiPlexer.exceptionToast("Firmware update for the selected device type is not supported.");
            else if (taxiPlexer.selectedBluetoothDevice == null || CommunicationType.AudioJack == taxiPlexer.selectedBluetoothDevice.getConnectionType())
                taxiPlexer.exceptionToast("Firmware update is not supported via Audiojack. Please connect via " +
                        "Bluetooth or USB and try again.");
            else {
                onLoadingStart("Starting firmware update", true);

                if (commType == CommunicationType.AudioJack)
                    taxiPlexer.setLoudSpeaker(false);

                Ingenico.getInstance().device().updateFirmware(new UpdateFirmwareCallback() {
                    @Override
                    public void downloadProgress(Long downloadedSize, Long totalFileSize) {
                        // For example 2048 of 65536 bytes shows "Downloading firmware 2048/65536
                        // bytes"; because the dialog from the start of the update is still
                        // showing, only its message changes.
                        onLoadingStart(String.format("Downloading firmware %d/%d bytes", downloadedSize, totalFileSize), true);
                    }

                    @Override
                    public void updateProgress(Integer progress, Integer step) {
                        // Prints progress, then step, as "progress/step", e.g. progress 3 and step
                        // 10 show "Updating firmware 3/10".
                        onLoadingStart(String.format("Updating firmware %d/%d", progress, step), true);
                    }

                    @Override
                    public void done(Integer responseCode) {
                        onLoadingFinish();
                        // A failure shows the raw number, e.g. "Firmware update failed with error
                        // 4919", not the text from getResponseCodeString.
                        taxiPlexer.exceptionToast(responseCode == 0 ?
                                "Firmware update successful" : "Firmware update failed with error " + responseCode);
                    }
                });
            }
        } catch (Exception e) {
            String strExecp = "[Exception in IngenicoSdk:doFirmwareUpdate] \n[" + e.getMessage() + "]";
            taxiPlexer.exceptionToast(strExecp);
        }
    }

    /**
     * Shows one shared, indeterminate progress dialog, or only changes its message when one is
     * already visible, so repeated progress callbacks do not stack dialogs. A null or empty
     * message becomes "Loading.." only when a new dialog is created. The cancelable flag takes
     * effect only for a new dialog.
     */
    public void onLoadingStart(String message, boolean cancelable) {
        try {
            String loadingMessage = TextUtils.isEmpty(message) ? "Loading.." : message;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.setMessage(message);
            else
                progressDialog = ProgressDialog.show(context, "", loadingMessage, true, cancelable);
        } catch (Exception e) {
            String strExecp = "[Exception in IngenicoSdk:onLoadingStart] \n[" + e.getMessage() + "]";
            taxiPlexer.exceptionToast(strExecp);
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the stored dialog if one was ever created. The reference is kept, so the next
     * onLoadingStart sees isShowing() false and builds a new dialog rather than relabelling the
     * closed one.
     */
    public void onLoadingFinish() {
        try {
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception e) {
            String strExecp = "[Exception in IngenicoSdk: onLoadingFinish] \n[" + e.getMessage() + "]";
            taxiPlexer.exceptionToast(strExecp);
            e.printStackTrace();
        }
    }

    /**
     * Selects the given reader in the SDK, initializes the SDK with it, then shows the
     * connectivity message from resources. A null device is ignored with no message at all. The
     * toast follows the two calls without waiting for any connection result.
     */
    public void connectToBluetoothReader(Device selectedDevice) {
        if (selectedDevice != null) {
            try {
                Ingenico.getInstance().device().select(selectedDevice);
                Ingenico.getInstance().device().initialize(context.getApplicationContext());

                taxiPlexer.exceptionToast(context.getResources().getString(R.string.select_bluetooth_device_fragment_bluetooth_connectivity_msg));
            } catch (Exception e) {
                String strExecp = "[Exception in IngenicoSdk:connectToBluetoothReader] \n[" + e.getMessage() + "]";
                taxiPlexer.exceptionToast(strExecp);
            }
        }
    }

    /**
     * Builds a credit sale request from the currency, total, subtotal, discount with its
     * description, and tip, with a fixed 0 in the fourth Amount slot. The product list holds one
     * item built from the subtotal. The amounts are Integers passed through unchanged, so their
     * unit is whatever the caller uses.
     */
    public CreditSaleTransactionRequest getCardSaleTransactionRequest(String currency, Integer amount, Integer subTotal,
                                                                      Integer discount, String discountDesc, Integer tip) {
        Amount saleAmount = new Amount(currency, amount, subTotal, 0, discount, discountDesc, tip);
        // clerk id is the last four characters of the driver id
        String clerkId    = prefs.getString("DriverID","0").length() > 4 ?
                            prefs.getString("DriverID","0").substring(
                                    prefs.getString("DriverID","0").length()-4) : prefs.getString("DriverID","0");

        // Clerk id examples: DriverID "1234567" gives "4567", "812" stays "812", and a missing
        // DriverID gives "0". The two "0.00" strings and the final null are fixed for every
        // request.
        return new CreditSaleTransactionRequest(saleAmount, getProductList(saleAmount), clerkId, "0.00",
                "0.00", null);
    }

    /**
     * Always returns a list of exactly one "Taxi Trip" product with quantity 1, built from the
     * amount's subtotal; e.g. a subtotal of 1500 yields one product carrying 1500.
     */
    private List<Product> getProductList(Amount saleAmount) {
        List<Product> productList = new ArrayList<>();
        productList.add(new Product("Taxi Trip", saleAmount.getSubtotal(), "Pick Up and dropoff address", "", 1));
        return productList;
    }

    /**
     * Maps SDK progress codes to the prompt text shown to the user. By their strings, the 1000s
     * cover chip and PIN steps, the 1100s swipe, the 1200s contactless, the 1300s busy and cancel,
     * and the 1400s recording, authorization and reversal. Any code not listed falls back to
     * "Progress Message:" plus the number, e.g. 1500 gives "Progress Message:1500".
     */
    public String getProgressMessage(int progressMessage) {
        String progressMessageString;

        switch (progressMessage) {
            case 1000:
                progressMessageString = "Please Swipe or Insert Card";
                break;
            case 1001:
                progressMessageString = "Card Inserted";
                break;
            case 1002:
                progressMessageString = "ICC Error Swipe Card";
                break;
            case 1003:
                progressMessageString = "Application Selection Started";
                break;
            case 1004:
                progressMessageString = "Application Selection Completed";
                break;
            case 1005:
                progressMessageString = "First Pin Entry Prompt";
                break;
            case 1006:
                progressMessageString = "Last Pin Entry Prompt";
                break;
            case 1007:
                progressMessageString = "Pin Entry Failed";
                break;
            case 1008:
                progressMessageString = "Pin Entry In Progress";
                break;
            case 1009:
                progressMessageString = "Pin Entry Successful";
                break;
            case 1010:
                progressMessageString = "Retry Pin Entry";
                break;
            case 1011:
                progressMessageString = "Please Remove Card";
                break;
            case 1100:
                progressMessageString = "Waiting for Card Swipe";
                break;
            case 1101:
                progressMessageString = "Processing transaction..";
                break;
            case 1102:
                progressMessageString = "Swipe Error Re-swipe MagStripe";
                break;
            case 1200:
                progressMessageString = "Tap Detected";
                break;
            case 1201:
                progressMessageString = "Use Contact Interface Instead Of Contactless";
                break;
            case 1202:
                progressMessageString = "Error Reading Contactless Card";
                break;
            case 1203:
                progressMessageString = "Restarting Contactless Interface";
                break;
            case 1204:
                progressMessageString = "Try Contact Interface";
                break;
            case 1205:
                progressMessageString = "Please See Phone";
                break;
            case 1400:
                progressMessageString = "Recording Transaction";
                break;
            case 1401:
                progressMessageString = "Updating Transaction";
                break;
            case 1402:
                progressMessageString = "Getting Payment Authorization";
                break;
            case 1403:
                progressMessageString = "Sending Reversal";
                break;
            case 1404:
                progressMessageString = "Getting Card Verification";
                break;
            case 1300:
                progressMessageString = "Device Busy";
                break;
            case 1301:
                progressMessageString = "Card Holder Pressed Cancel Key";
                break;
            default:
                progressMessageString = "Progress Message:" + progressMessage;
                break;
        }

        return progressMessageString;
    }

    /**
     * Maps SDK response codes to text for error toasts. 0 maps to "Success", matching the
     * callbacks above that treat 0 as success. Codes not listed fall back to "Response Code:" plus
     * the number, e.g. 7000 gives "Response Code:7000". Some numbers, e.g. 1000, also appear in
     * getProgressMessage with a different meaning, so a value must go to the mapper for its
     * source: a progress event or a response code.
     */
    public String getResponseCodeString(int responseCode) {
        String responseCodeString;

        switch (responseCode) {
            case 0:
                responseCodeString = "Success";
                break;
            case 2001:
                responseCodeString = "Request Failure";
                break;
            case 2002:
                responseCodeString = "Unknown Request Error";
                break;
            case 2100:
                responseCodeString = "Missing Parameter";
                break;
            case 2200:
                responseCodeString = "Parameter Format Error";
                break;
            case 2300:
                responseCodeString = "Validation Error";
                break;
            case 2400:
                responseCodeString = "Entity Not Found";
                break;
            case 3040:
                responseCodeString = "Entity Locked";
                break;
            case 1000:
                responseCodeString = "System Error";
                break;
            case 1001:
                responseCodeString = "Unknown System Error";
                break;
            case 3000:
                responseCodeString = "Internal Administrative Error";
                break;
            case 1002:
                responseCodeString = "Connection Error";
                break;
            case 2003:
                responseCodeString = "IP Locked";
                break;
            case 2004:
                responseCodeString = "Permission Error";
                break;
            case 2005:
                responseCodeString = "Invalid Request Format";
                break;
            case 2006:
                responseCodeString = "Account Locked ";
                break;
            case 2010:
                responseCodeString = "Invalid Api Version ";
                break;
            case 2011:
                responseCodeString = "Invalid App Token ";
                break;
            case 2012:
                responseCodeString = "Invalid Session Token ";
                break;
            case 2013:
                responseCodeString = "Invalid Credentials";
                break;
            case 3051:
                responseCodeString = "Account Not Setup";
                break;
            case 4000:
                responseCodeString = "Transaction Error";
                break;
            case 6001:
                responseCodeString = "Payment Device Not Available";
                break;
            case 6002:
                responseCodeString = "Payment Device Timeouts";
                break;
            case 6003:
                responseCodeString = "Not Supported by Payment Device";
                break;
            case 6004:
                responseCodeString = "Payment Device Not Error";
                break;
            case 6005:
                responseCodeString = "Card Blocked";
                break;
            case 6006:
                responseCodeString = "Card Reader General Error";
                break;
            case 6007:
                responseCodeString = "Bad Card Swipe";
                break;
            case 6008:
                responseCodeString = "Application Blocked";
                break;
            case 6009:
                responseCodeString = "Card Not Accepted";
                break;
            case 6010:
                responseCodeString = "Bad Card Swipe ";
                break;
            case 4998:
                responseCodeString = "Missing API Key ";
                break;
            case 4999:
                responseCodeString = "Unknown Error";
                break;
            case 4997:
                responseCodeString = "Missing User Name";
                break;
            case 4996:
                responseCodeString = "Missing Password";
                break;
            case 4901:
                responseCodeString = "Network Error";
                break;
            case 4939:
                responseCodeString = "Device Setup Error";
                break;
            case 4940:
                responseCodeString = "Transaction Declined";
                break;
            case 4938:
                responseCodeString = "Missing Signature";
                break;
            case 4917:
                responseCodeString = "Firmware Update Not Allowed";
                break;
            case 4918:
                responseCodeString = "Firmware Download Failed";
                break;
            case 4919:
                responseCodeString = "Firmware Update Error";
                break;
            case 4911:
                responseCodeString = "Firmware Update ConnectionError";
                break;
            case 4912:
                responseCodeString = "Firmware Update Interrupted";
                break;
            case 4920:
                responseCodeString = "Check For Device Setup Failed";
                break;
            case 4921:
                responseCodeString = "Transaction Cancel Failed";
                break;
            case 4922:
                responseCodeString = "Check For Firmware Update Failed";
                break;
            case 5100:
                responseCodeString = "Decryption Error";
                break;
            case 4927:
                responseCodeString = "Invalid ClerkID";
                break;
            case 4926:
                responseCodeString = "Transaction Refused Because Of Transaction With Pending Signature";
                break;
            case 4903:
                responseCodeString = "Read Magnetic Card Data Failed";
                break;
            case 4933:
                responseCodeString = "Transaction Reversal Card Removed Success";
                break;
            case 4932:
                responseCodeString = "Transaction Reversal Card Removed Failed";
                break;
            case 4937:
                responseCodeString = "Transaction Reversal Chip Decline Success";
                break;
            case 4936:
                responseCodeString = "Transaction Reversal Chip Decline  Failed";
                break;
            case 6011:
                responseCodeString = "P2P EEncrypt Error";
                break;
            case 2305:
                responseCodeString = "UserName Validation Error";
                break;
            case 4916:
                responseCodeString = "Invalid MerchantId";
                break;
            case 4962:
                responseCodeString = "Transaction Reversal Failed";
                break;
            case 4963:
                responseCodeString = "Transaction Reversal Success";
                break;
            case 4967:
                responseCodeString = "Missing TransactionID";
                break;
            case 4945:
                responseCodeString = "Transaction Cancelled";
                break;
            case 4944:
                responseCodeString = "Login Failed";
                break;
            case 4981:
                responseCodeString = "Initialization Required";
                break;
            case 4995:
                responseCodeString = "Invalid Session";
                break;
            case 4990:
                responseCodeString = "Invalid Amount";
                break;
            case 4991:
                responseCodeString = "Invalid Card";
                break;
            case 4993:
                responseCodeString = "Invalid Transaction Request";
                break;
            case 4983:
                responseCodeString = "Invalid Card Application";
                break;
            case 4984:
                responseCodeString = "Missing Client Version";
                break;
            case 4050:
                responseCodeString = "Unsupported SDK Version";
                break;
            case 4946:
                responseCodeString = "Network Malformed URL";
                break;
            default:
                responseCodeString = "Response Code:" + responseCode;
                break;
        }

        return responseCodeString;
    }

    /**
     * Sends the confirmation id for an existing transaction to the SDK with two true flags; on
     * success it then requests an email receipt for the same transaction with a null first
     * argument. A null or empty transactionId makes it return silently, with no dialog or toast.
     * Its progress dialog is not cancelable, unlike the device checks, so it stays until the
     * callback closes it.
     */
    public void updateTransaction(final String transactionId, String transConfirmId) {
        try {
            if (transactionId != null && !transactionId.isEmpty()) {
                onLoadingStart("updating transaction ...", false);

                if (commType == CommunicationType.AudioJack)
                    taxiPlexer.setLoudSpeaker(false);

                Ingenico.getInstance().user().updateTransaction(transactionId, null, transConfirmId,
                        true, true, new UpdateTransactionCallback() {
                            @Override
                            public void done(Integer responseCode) {
                                // The progress dialog closes before either outcome, so neither the
                                // receipt request nor the error toast runs with it still on
                                // screen.
                                onLoadingFinish();
                                // The email receipt is requested only once the update succeeded,
                                // and the receipt's own result is ignored.
                                if (responseCode == 0)
                                    Ingenico.getInstance().user().sendEmailReceipt(null, transactionId, new EmailReceiptCallback() {
                                        @Override
                                        public void done(Integer responseCode) {
                                        }
                                    });
                                else
                                    taxiPlexer.exceptionToast("Error,Update transaction failed with" + getResponseCodeString(responseCode));
                            }
                        });
            }
        } catch (Exception e) {
            String strExcep = "[Exception in IngenicoSdk:updateTransaction] \n[" + e.getMessage() + "]";
            taxiPlexer.exceptionToast(strExcep);
        }
    }
}
