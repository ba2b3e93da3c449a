/*
 * Stores user settings in a private shared preferences file: two switches for caller ID features,
 * and a bubble display duration given as a number plus a unit. A switch can be turned on only
 * while its required permissions are held. Otherwise it is turned back off and PermissionsActivity
 * is opened. onResume repeats that check, so a stored on flag is cleared if permissions were
 * withdrawn in the meantime. Duration fields are saved on every edit, with no separate save step.
 */
package net.valnovo.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Name of the shared preferences file holding caller_id_enabled, whatsapp_caller_id_enabled,
     * bubble_duration and bubble_duration_unit.
     */
    private static final String PREFS_NAME = "AppPrefs";
    private Switch switchCallerId, switchWhatsAppCallerId;
    private EditText etBubbleDuration;
    private Spinner spinnerBubbleUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // فتح نافذة الصلاحيات
        LinearLayout rowPermissions = findViewById(R.id.row_permissions);
        rowPermissions.setOnClickListener(v -> startActivity(new Intent(this, PermissionsActivity.class)));

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // إعداد عنصر تفعيل الكاشف العادي
        switchCallerId = findViewById(R.id.switch_caller_id);
        boolean isCallerIdEnabled = sharedPreferences.getBoolean("caller_id_enabled", false);
        // The stored state is applied before the listener is attached, so restoring it writes
        // nothing back.
        switchCallerId.setChecked(isCallerIdEnabled);
        // The nested setChecked(false) does not call this listener again, so nothing is stored and
        // the preference never becomes true without permissions.
        switchCallerId.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && !hasAllRequiredPermissions()) {
                switchCallerId.setChecked(false);
                Toast.makeText(this, "يرجى تفعيل صلاحيات الكاشف العادي أولاً", Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, PermissionsActivity.class));
            } else {
                sharedPreferences.edit().putBoolean("caller_id_enabled", isChecked).apply();
            }
        });

        // إعداد عنصر تفعيل كاشف واتساب
        switchWhatsAppCallerId = findViewById(R.id.switch_whatsapp_caller_id);
        boolean isWhatsAppEnabled = sharedPreferences.getBoolean("whatsapp_caller_id_enabled", false);
        switchWhatsAppCallerId.setChecked(isWhatsAppEnabled);
        switchWhatsAppCallerId.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // التحقق مما إذا كانت صلاحية قراءة الإشعارات مفعلة عند محاولة تشغيل الزر
            if (isChecked && !NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName())) {
                switchWhatsAppCallerId.setChecked(false);
                Toast.makeText(this, "يرجى تفعيل صلاحية قراءة الإشعارات لواتساب أولاً", Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, PermissionsActivity.class));
            } else {
                sharedPreferences.edit().putBoolean("whatsapp_caller_id_enabled", isChecked).apply();
            }
        });

        // إعدادات مدة ظهور البالون
        etBubbleDuration = findViewById(R.id.et_bubble_duration);
        spinnerBubbleUnit = findViewById(R.id.spinner_bubble_unit);

        // The spinner position is what gets stored, so the order of this array defines
        // bubble_duration_unit: 0, 1 and 2 map to these three entries in order.
        String[] units = {"ثانية", "دقيقة", "ساعة"};
        ArrayAdapter<String> unitsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, units);
        unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBubbleUnit.setAdapter(unitsAdapter);

        // Both values default to 0 when nothing has been saved yet.
        int savedDurationValue = sharedPreferences.getInt("bubble_duration", 0);
        int savedDurationUnit = sharedPreferences.getInt("bubble_duration_unit", 0);

        etBubbleDuration.setText(String.valueOf(savedDurationValue));
        spinnerBubbleUnit.setSelection(savedDurationUnit);

        // Attached after setText, so the restored value is not written again.
        etBubbleDuration.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Every edit is stored at once. Example: typing 45 stores 45. An empty field,
                    // a lone minus sign or a number beyond the int range throws
                    // NumberFormatException and stores 0. Text with a leading minus, such as -5,
                    // parses and is stored as -5.
                    int durationValue = Integer.parseInt(s.toString());
                    sharedPreferences.edit().putInt("bubble_duration", durationValue).apply();
                } catch (NumberFormatException e) {
                    sharedPreferences.edit().putInt("bubble_duration", 0).apply();
                }
            }
        });

        spinnerBubbleUnit.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                // Stores the index of the chosen unit, not its text.
                sharedPreferences.edit().putInt("bubble_duration_unit", position).apply();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        // مزامنة حالة زر الكاشف العادي
        boolean isCallerIdEnabled = sharedPreferences.getBoolean("caller_id_enabled", false);
        // Re-checked on return because permissions may have been revoked in system settings while
        // away. A stored true without them is reset both in storage and on the switch. A stored
        // false leaves the switch as onCreate or the user set it.
        if (isCallerIdEnabled && !hasAllRequiredPermissions()) {
            sharedPreferences.edit().putBoolean("caller_id_enabled", false).apply();
            switchCallerId.setChecked(false);
        } else if (isCallerIdEnabled) {
            switchCallerId.setChecked(true);
        }

        // مزامنة حالة زر كاشف واتساب
        boolean isWhatsAppEnabled = sharedPreferences.getBoolean("whatsapp_caller_id_enabled", false);
        if (isWhatsAppEnabled) {
            // Same rule for the second switch: a stored true is kept only while this package is
            // still an enabled notification listener.
            boolean hasNotificationListener = NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName());
            if (!hasNotificationListener) {
                sharedPreferences.edit().putBoolean("whatsapp_caller_id_enabled", false).apply();
                switchWhatsAppCallerId.setChecked(false);
            } else {
                switchWhatsAppCallerId.setChecked(true);
            }
        }
    }

    /**
     * True only when phone state, contacts and overlay are granted, plus call log from API 28 on.
     * That is the set PermissionsActivity shows across its call-log and overlay rows, so granting
     * those two rows there is enough to enable the caller ID switch.
     */
    private boolean hasAllRequiredPermissions() {
        boolean hasPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        boolean hasContacts = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        boolean hasCallLog = (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) || (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
        boolean hasOverlay = Settings.canDrawOverlays(this);

        return hasPhoneState && hasContacts && hasCallLog && hasOverlay;
    }
}
