/*
 * Shows one switch per permission the app needs and lets the user grant each one from here.
 * Runtime permissions go through requestPermissions and come back in onRequestPermissionsResult
 * under codes 100 to 105. Overlay, write-settings and device-admin grants go through system
 * settings screens via startActivityForResult, and onResume re-reads their switches when the user
 * returns. A granted switch is checked and made unclickable. The close button finishes with
 * RESULT_OK only once every required grant is present, and the back press does nothing.
 */
package ralleren.ncs;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import ralleren.regencycab.R;

public class PermissionsDialog extends Activity implements
        android.view.View.OnClickListener {
    /**
     * This static flag is set true in onCreate and false in onDestroy, so it reflects whether an
     * instance is between those two callbacks.
     */
    public static boolean active = false;
    /**
     * These are the permission names checked by initializeUXVariables and onClick. Each runtime
     * one is paired with a request code: audio 100, camera 101, phone state 102, location 103,
     * storage 104 and SIP 105.
     */
    final String recordAudio = Manifest.permission.RECORD_AUDIO;
    final String recordVideo = Manifest.permission.CAMERA;
    final String phoneState = Manifest.permission.READ_PHONE_STATE;
    final String locationp = Manifest.permission.ACCESS_FINE_LOCATION;
    final String storageperm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    final String sip = Manifest.permission.USE_SIP;
    Button closeButton;
    /**
     * The switches are bound in initializeUXVariables. Checked means the grant is present, and
     * granted switches are made unclickable so they cannot be turned off from this screen.
     */
    Switch audio, video, telephone, location, storage, drawOverLay, useSip, bindAdmin, write_settings;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        active = false;
        super.onDestroy();

    }

    /**
     * Returns true when the permission is already held or the device is below API 23. Otherwise it
     * starts the matching request and returns false, and the outcome arrives later under the given
     * code in onActivityResult or onRequestPermissionsResult.
     */
    public boolean checkAndRequestPermission(String permission, int PERMISSION_REQUEST_CODE) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // The overlay permission is not granted through requestPermissions, so this branch
            // opens the system overlay settings screen for this package instead.
            if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {

                if (Settings.canDrawOverlays(this)) return true;

                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), PERMISSION_REQUEST_CODE);
                return false;
            }
            // Any state other than granted, including an earlier denial, triggers a fresh prompt
            // for a single permission.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{permission}, PERMISSION_REQUEST_CODE);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        setContentView(R.layout.dialog_permissions);
        initializeUXVariables();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This re-reads the grants given in system settings screens rather than by a runtime
        // prompt, because returning from those screens resumes this activity. Runtime permissions
        // are updated in onRequestPermissionsResult instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                drawOverLay.setChecked(true);
                drawOverLay.setClickable(false);
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(getApplicationContext())) {
                    write_settings.setChecked(true);
                    write_settings.setClickable(false);
                }
            }
            // Device-admin state is re-read on every resume, so the switch follows what the user
            // chose on the add-admin screen and turns back off if admin rights were removed in the
            // meantime.
            ComponentName compName = new ComponentName(this,
                    AdminReceiver.class);
            DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

            if (mDPM.isAdminActive(compName)) {
                // active
                bindAdmin.setChecked(true);
                bindAdmin.setClickable(false);
            } else {
                // not active; the switch lets the user request admin rights
                bindAdmin.setChecked(false);
                bindAdmin.setClickable(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        try {
            Log.d("PermissionDialog", "onActivityResult() Called");
            // Only code 100, the add-device-admin screen opened by makeDefaultApp, is handled
            // here. Codes 2000 and 2001 are not inspected because onResume re-reads those
            // settings. requestPermissions also uses 100, but its reply goes to
            // onRequestPermissionsResult, so the two do not meet.
            if (requestCode == 100) {
                if (resultCode == Activity.RESULT_OK) {
                    // On success the flag raised in makeDefaultApp is lowered again. On cancel it
                    // keeps the value makeDefaultApp gave it.
                    TaxiPlexer.ALLOW_SETTINGS_ACCESS = false;
                    bindAdmin.setChecked(true);
                    bindAdmin.setClickable(false);
                } else {
                    bindAdmin.setChecked(false);
                    bindAdmin.setClickable(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Each code maps back to the switch that asked for it. The switch's listener left it
        // unchecked before requesting, so toggle() turns it on. That re-fires the listener, which
        // does nothing now that the permission is held. A denial or an empty result leaves the
        // switch off.
        if (requestCode == 100 && grantResults.length > 0) {
            // Only the first result is read because each request asks for a single permission.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                audio.toggle();
                audio.setClickable(false);
            }
        }
        if (requestCode == 101 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                video.toggle();
                video.setClickable(false);
            }
        }
        if (requestCode == 102 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                telephone.toggle();
                telephone.setClickable(false);
            }
        }
        if (requestCode == 103 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                location.toggle();
                location.setClickable(false);
            }
        }
        if (requestCode == 104 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                storage.toggle();
                storage.setClickable(false);
            }
        }
        if (requestCode == 105 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                useSip.toggle();
                useSip.setClickable(false);
            }
        }
    }

    /**
     * Binds the switches, sets their initial state from current grants, then wires the listeners.
     * The initial state is set only on API 23 and up; below that the switches keep their layout
     * defaults. Each runtime listener follows one pattern: if the permission is missing, force the
     * switch back off and start a request, so the switch becomes checked only when
     * onRequestPermissionsResult confirms a grant.
     */
    private void initializeUXVariables() {
        audio = findViewById(R.id.switch_audio);
        video = findViewById(R.id.switch_camera);
        telephone = findViewById(R.id.switch_telephone);
        location = findViewById(R.id.switch_location);
        storage = findViewById(R.id.switch_storage);
        drawOverLay = findViewById(R.id.switch_draww);
        useSip = findViewById(R.id.switch_sip);
        bindAdmin = findViewById(R.id.switch_admin);
        write_settings = findViewById(R.id.switch_settings);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                drawOverLay.setChecked(true);
                drawOverLay.setClickable(false);
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(getApplicationContext())) {
                    write_settings.setChecked(true);
                    write_settings.setClickable(false);
                }
            }
            // Audio, camera and storage are made clickable explicitly when the permission is
            // missing. Phone state, location and SIP keep the clickability the layout gives them.
            if (AVL_Service.isPermissionAvailable(this, recordAudio)) {
                audio.setChecked(true);
                audio.setClickable(false);
            } else
                audio.setClickable(true);
            if (AVL_Service.isPermissionAvailable(this, recordVideo)) {
                video.setChecked(true);
                video.setClickable(false);
            } else
                video.setClickable(true);
            if (AVL_Service.isPermissionAvailable(this, storageperm)) {
                storage.setChecked(true);
                storage.setClickable(false);
            } else
                storage.setClickable(true);
            if (AVL_Service.isPermissionAvailable(this, phoneState)) {
                telephone.setChecked(true);
                telephone.setClickable(false);
            }
            if (AVL_Service.isPermissionAvailable(this, locationp)) {
                location.setChecked(true);
                location.setClickable(false);
            }
            if (AVL_Service.isPermissionAvailable(this, sip)) {
                useSip.setChecked(true);
                useSip.setClickable(false);
            }
        }

        audio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                // This runs on any change, not only on turning the switch on. When the permission
                // is already held nothing happens, which is what lets the toggle() in
                // onRequestPermissionsResult stick.
                if (!AVL_Service.isPermissionAvailable(PermissionsDialog.this, recordAudio)) {
                    audio.setChecked(false);
                    checkAndRequestPermission(recordAudio, 100);
                }
            }
        });
        video.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (!AVL_Service.isPermissionAvailable(PermissionsDialog.this, recordVideo)) {
                    video.setChecked(false);
                    checkAndRequestPermission(recordVideo, 101);
                }
            }
        });
        telephone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (!AVL_Service.isPermissionAvailable(PermissionsDialog.this, phoneState)) {
                    telephone.setChecked(false);
                    checkAndRequestPermission(phoneState, 102);
                }
            }
        });
        location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (!AVL_Service.isPermissionAvailable(PermissionsDialog.this, locationp)) {
                    location.setChecked(false);
                    checkAndRequestPermission(locationp, 103);
                }
            }
        });
        useSip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (!AVL_Service.isPermissionAvailable(PermissionsDialog.this, sip)) {
                    useSip.setChecked(false);
                    checkAndRequestPermission(sip, 105);
                }
            }
        });
        storage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (!AVL_Service.isPermissionAvailable(PermissionsDialog.this, storageperm)) {
                    storage.setChecked(false);
                    checkAndRequestPermission(storageperm, 104);
                }
            }
        });
        drawOverLay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The overlay grant happens on a settings screen, so the switch is forced off
                    // here and onResume turns it on once the grant shows up. Code 2000 is not
                    // handled in onActivityResult.
                    if (!Settings.canDrawOverlays(PermissionsDialog.this)) {
                        drawOverLay.setChecked(false);
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 2000);
                    }
                }
            }
        });
        // A click listener is used here rather than a checked-change listener, so the setChecked
        // calls in onResume and onActivityResult do not launch the admin screen.
        bindAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    makeDefaultApp();
            }
        });
        write_settings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // This follows the same pattern as the overlay switch, using the
                    // write-settings screen and code 2001, with onResume reflecting the outcome.
                    if (!Settings.System.canWrite(getApplicationContext())) {
                        write_settings.setChecked(false);
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 2001);
                    }
                }
            }
        });
        // The close button uses this activity's own onClick, which is why the class implements
        // OnClickListener.
        closeButton = findViewById(R.id.DIALOG_CLOSE_BUTTON);
        closeButton.setOnClickListener(this);
    }

    /**
     * Opens the system add-device-admin screen for AdminReceiver with an explanation string, and
     * only when that component is not already active. The result comes back in onActivityResult as
     * code 100. The TaxiPlexer flag is raised before launching and lowered there on RESULT_OK.
     */
    public void makeDefaultApp() {
        try {
            ComponentName compName = new ComponentName(this,
                    AdminReceiver.class);
            DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

            if (!mDPM.isAdminActive(compName)) {
                TaxiPlexer.ALLOW_SETTINGS_ACCESS = true;
                Intent in = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                in.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
                in.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.AdminPermissionRequired));
                startActivityForResult(in, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Checks the grants in a fixed order and stops at the first missing one with the same
        // toast, so the dialog stays open. For example, with overlay granted but location missing,
        // the location toast shows and storage is never checked.
        if (v.getId() == R.id.DIALOG_CLOSE_BUTTON) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // prefs is shared static state on AVL_Service. It is loaded here from the same
                // file name when still null, so the lookup below does not read a null field.
                if (AVL_Service.prefs == null)
                    AVL_Service.prefs = getSharedPreferences("AVLPrefsFile", MODE_PRIVATE);
                // Write-settings is required only when the ITCBackSeat preference is true. When
                // that preference is unset, it defaults to AVL_Service.ShowSDBackSeatOnStatus.
                if (!Settings.System.canWrite(getApplicationContext()) && AVL_Service.prefs.getBoolean("ITCBackSeat", AVL_Service.ShowSDBackSeatOnStatus)) {
                    Toast.makeText(this, "All permissions are compulsory.", Toast.LENGTH_LONG).show();
                } else if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "All permissions are compulsory.", Toast.LENGTH_LONG).show();
                } else if (!AVL_Service.isPermissionAvailable(this, locationp)) {
                    Toast.makeText(this, "All permissions are compulsory.", Toast.LENGTH_LONG).show();
                } else if (!AVL_Service.isPermissionAvailable(this, storageperm)) {
                    Toast.makeText(this, "All permissions are compulsory.", Toast.LENGTH_LONG).show();
                } else if (!AVL_Service.isPermissionAvailable(this, recordAudio)) {
                    Toast.makeText(this, "All permissions are compulsory.", Toast.LENGTH_LONG).show();
                } else if (!AVL_Service.isPermissionAvailable(this, recordVideo)) {
                    Toast.makeText(this, "All permissions are compulsory.", Toast.LENGTH_LONG).show();
                } else if (!AVL_Service.isPermissionAvailable(this, phoneState)) {
                    Toast.makeText(this, "All permissions are compulsory.", Toast.LENGTH_LONG).show();
                } else if (!AVL_Service.isPermissionAvailable(this, sip)) {
                    Toast.makeText(this, "All permissions are compulsory.", Toast.LENGTH_LONG).show();
                } else {
                    // This is reached only when every check passed, so RESULT_OK tells the
                    // launching activity that all required grants are in place.
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                // Below API 23 every permission is granted at install.
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * The back press is swallowed, so the close button and its checks are the only way out of this
     * screen that this class provides.
     */
    @Override
    public void onBackPressed() {
    }
}
