/*
 * Shows one row per permission or system setting the app relies on, each with a status label and a
 * button that starts the matching system request. Status is read fresh on every onResume by
 * checkAndUpdatePermissionsStatus, which passes each result to updateUI. The request methods only
 * launch a runtime dialog or a settings screen and never change the rows themselves. Screens for
 * auto-start and extra permissions are chosen by matching the device manufacturer, and the app
 * details page is the fallback when the target activity cannot be started.
 */
package net.valnovo.app;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * Request codes passed with the runtime permission dialogs. No result callback reads them in
     * this class, so the rows are refreshed through onResume instead.
     */
    private static final int CALL_LOG_REQ_CODE = 201;
    private static final int NOTIF_REQ_CODE = 202; 

    /**
     * One status label per permission row, each paired with the request button of the same row
     * below. updateUI writes both together.
     */
    private TextView tvCallLogStatus, tvOverlayStatus, tvNotifStatus, tvInstallStatus;
    private TextView tvBatteryStatus, tvAutoStartStatus, tvAdvancedStatus;
    private TextView tvNotifListenerStatus;

    private Button btnRequestNotifListener;
    private Button btnRequestCallLog, btnRequestOverlay, btnRequestNotif, btnRequestInstall, btnRequestBattery, btnRequestAutoStart, btnRequestAdvanced;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below depends on this layout being set first. The click wiring
        // further down needs every button to be present in it.
        setContentView(R.layout.activity_permissions);

        tvCallLogStatus = findViewById(R.id.tv_call_log_status);
        tvOverlayStatus = findViewById(R.id.tv_overlay_status);
        tvNotifStatus = findViewById(R.id.tv_notif_status);
        tvInstallStatus = findViewById(R.id.tv_install_status);
        tvBatteryStatus = findViewById(R.id.tv_battery_status);
        tvAutoStartStatus = findViewById(R.id.tv_autostart_status);
        tvAdvancedStatus = findViewById(R.id.tv_advanced_status);
        tvNotifListenerStatus = findViewById(R.id.tv_notif_listener_status);

        btnRequestNotifListener = findViewById(R.id.btn_request_notif_listener);
        btnRequestCallLog = findViewById(R.id.btn_request_call_log);
        btnRequestOverlay = findViewById(R.id.btn_request_overlay);
        btnRequestNotif = findViewById(R.id.btn_request_notif);
        btnRequestInstall = findViewById(R.id.btn_request_install);
        btnRequestBattery = findViewById(R.id.btn_request_battery);
        btnRequestAutoStart = findViewById(R.id.btn_request_autostart);
        btnRequestAdvanced = findViewById(R.id.btn_request_advanced);

        btnRequestCallLog.setOnClickListener(v -> requestCallLogPermissions());
        btnRequestOverlay.setOnClickListener(v -> requestOverlayPermission());
        btnRequestNotif.setOnClickListener(v -> requestNotificationPermission());
        btnRequestInstall.setOnClickListener(v -> requestInstallPermission());
        btnRequestBattery.setOnClickListener(v -> requestBatteryPermission());
        btnRequestAutoStart.setOnClickListener(v -> requestAutoStartPermission());
        btnRequestAdvanced.setOnClickListener(v -> requestAdvancedPermissions());
        btnRequestNotifListener.setOnClickListener(v -> requestNotificationListenerPermission());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only in onCreate, because each request opens a system dialog
        // or settings screen. Returning from it resumes this activity, and the rows then show the
        // user's new choice.
        checkAndUpdatePermissionsStatus();
    }

    private void checkAndUpdatePermissionsStatus() {
        boolean hasPhone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        boolean hasContacts = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        // Below API 28 (P) the call-log read is not checked and counts as granted, which matches
        // requestCallLogPermissions asking for it only from API 28 on. Example: on API 26 with
        // phone state and contacts granted, this row shows as granted.
        boolean hasLog = (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) || (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
        boolean callLogGranted = hasPhone && hasContacts && hasLog;
        updateUI(tvCallLogStatus, btnRequestCallLog, callLogGranted);

        boolean overlayGranted = Settings.canDrawOverlays(this);
        updateUI(tvOverlayStatus, btnRequestOverlay, overlayGranted);

        // Reflects whether notifications are enabled for the app at all, so it covers both the API
        // 33 runtime permission and the settings toggle on older versions.
        boolean notifGranted = NotificationManagerCompat.from(this).areNotificationsEnabled();
        updateUI(tvNotifStatus, btnRequestNotif, notifGranted);

        // The per-app unknown-sources setting exists from API 26 (O). Below that the row is shown
        // as granted, which disables its button, so requestInstallPermission is not reached from
        // the UI on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean installGranted = getPackageManager().canRequestPackageInstalls();
            updateUI(tvInstallStatus, btnRequestInstall, installGranted);
        } else {
            updateUI(tvInstallStatus, btnRequestInstall, true);
        }

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        boolean ignoringBatteryOpt = pm.isIgnoringBatteryOptimizations(getPackageName());
        updateUI(tvBatteryStatus, btnRequestBattery, ignoringBatteryOpt);

        // Auto-start and the advanced permissions have no query here, so these rows skip updateUI.
        // They always show a manual-check message in a fixed color and keep their buttons enabled,
        // and button text and tint stay as the layout set them.
        tvAutoStartStatus.setText("الحالة: يرجى التحقق يدوياً ⚠️");
        tvAutoStartStatus.setTextColor(Color.parseColor("#FF9800")); 
        btnRequestAutoStart.setEnabled(true);

        tvAdvancedStatus.setText("الحالة: يرجى التحقق يدوياً ⚠️");
        tvAdvancedStatus.setTextColor(Color.parseColor("#9C27B0")); 
        btnRequestAdvanced.setEnabled(true);
        
        // Granted when this package appears in the system's list of enabled notification listener
        // packages.
        boolean notifListenerGranted = NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName());
        updateUI(tvNotifListenerStatus, btnRequestNotifListener, notifListenerGranted);
    }

    /**
     * Sets one row from a granted flag. Granted shows the positive status and disables and greys
     * the button. Otherwise the button is re-enabled with its request label, so a permission
     * revoked later reopens its row on the next resume.
     */
    private void updateUI(TextView statusTv, Button actionBtn, boolean isGranted) {
        // Skips a row whose views the layout does not provide.
        if (statusTv == null || actionBtn == null) return;

        if (isGranted) {
            statusTv.setText("الحالة: الصلاحية مفعلة ✔️");
            statusTv.setTextColor(Color.parseColor("#4CAF50")); 
            actionBtn.setEnabled(false);
            actionBtn.setText("مفعل مسبقاً");
            actionBtn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#9E9E9E"))); 
        } else {
            statusTv.setText("الحالة: غير مفعلة ❌");
            statusTv.setTextColor(Color.parseColor("#E53935")); 
            actionBtn.setEnabled(true);
            actionBtn.setText("تفعيل الصلاحية");
            actionBtn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2196F3"))); 
        }
    }

    private void requestCallLogPermissions() {
        // Asks for all permissions of the call group in one dialog. The array matches the check in
        // checkAndUpdatePermissionsStatus, so the row turns granted only when every entry is
        // allowed.
        String[] permissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ?
                new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS} :
                new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS};
        ActivityCompat.requestPermissions(this, permissions, CALL_LOG_REQ_CODE);
    }

    private void requestOverlayPermission() {
        // The package URI opens the overlay setting for this app directly instead of the list of
        // all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    private void requestNotificationPermission() {
        // From API 33 notifications need a runtime permission. Earlier versions have no dialog, so
        // the user is sent to the app's notification settings on API 26 and later, or to the app
        // details page on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIF_REQ_CODE);
        } else {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
            }
            startActivity(intent);
        }
    }

    private void requestNotificationListenerPermission() {
        // If no activity handles the listener settings action, startActivity throws and the app
        // details page is opened instead.
        try {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        } catch (Exception e) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

    private void requestInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

    private void requestBatteryPermission() {
        // The package URI names which app the system prompt asks to exempt.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    private void requestAutoStartPermission() {
        try {
            Intent intent = new Intent();
            String manufacturer = Build.MANUFACTURER;
            // Manufacturer names are compared as whole strings, ignoring case. A device reporting
            // any other brand string falls through to the app details page.
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
            } else if ("Honor".equalsIgnoreCase(manufacturer) || "Huawei".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
            }
            // A listed vendor component may be absent on a given device or firmware. startActivity
            // then throws, and the catch opens app details instead.
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

    private void requestAdvancedPermissions() {
        try {
            Intent intent = new Intent();
            // Lowercased and matched by substring, unlike the exact match in
            // requestAutoStartPermission. Any manufacturer string containing one of the three
            // names takes the vendor permission editor path.
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco")) {
                intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                // The vendor editor receives the target package through this extra rather than
                // through intent data.
                intent.putExtra("extra_pkgname", getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
            }
            // If the vendor editor cannot be resolved, this lands in the same app details fallback
            // as the else branch.
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }
}
