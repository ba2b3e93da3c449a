/*
 * Robolectric tests of SettingsActivity. Turning the caller-id or WhatsApp switch on without the
 * needed grants is expected to flip it back off, keep its preference false and start
 * PermissionsActivity. With the grants it stays on and stores true, and a resume after a revoke is
 * expected to clear both switch and preference. The bubble duration field and unit spinner are
 * expected to store ints in the same preferences.
 */
package net.valnovo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

public class SettingsActivityTest extends AppTestSupport {

    /**
     * Grants the same three runtime permissions plus overlay that PermissionsActivityTest gives;
     * here they are what the caller-id switch needs to stay on.
     */
    private void grantCallerIdPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Writes the secure setting that lists enabled notification listeners, naming
     * WhatsAppCallListener as a flattened "package/class" component; the WhatsApp switch needs
     * this to stay on.
     */
    private void enableNotificationListener() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + WhatsAppCallListener.class.getName());
    }

    /**
     * Consumes one started intent per call and checks that it targets PermissionsActivity, so each
     * refusal needs its own call; if nothing was started the call throws NullPointerException.
     */
    private void assertStartedPermissions(SettingsActivity activity) {
        assertEquals(PermissionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchesStayOnOnlyWithTheirPermissions() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        Switch callerId = activity.findViewById(R.id.switch_caller_id);
        Switch whatsApp = activity.findViewById(R.id.switch_whatsapp_caller_id);
        // setChecked fires the switch's listener at once, which is expected to undo the change
        // because no grant has been made yet.
        callerId.setChecked(true);
        assertFalse(callerId.isChecked());
        assertFalse(prefs().getBoolean("caller_id_enabled", false));
        assertStartedPermissions(activity);
        whatsApp.setChecked(true);
        assertFalse(whatsApp.isChecked());
        assertStartedPermissions(activity);

        grantCallerIdPermissions();
        enableNotificationListener();
        callerId.setChecked(true);
        whatsApp.setChecked(true);
        assertTrue(prefs().getBoolean("caller_id_enabled", false));
        assertTrue(prefs().getBoolean("whatsapp_caller_id_enabled", false));

        activity.findViewById(R.id.row_permissions).performClick();
        assertStartedPermissions(activity);
    }

    @Test
    public void revokedPermissionsClearTheSwitchesOnResume() {
        grantCallerIdPermissions();
        enableNotificationListener();
        // The preferences are written before the activity is built, so setup shows both switches
        // on.
        prefs().edit().putBoolean("caller_id_enabled", true).putBoolean("whatsapp_caller_id_enabled", true).apply();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertTrue(((Switch) controller.get().findViewById(R.id.switch_caller_id)).isChecked());

        controller.pause();
        // Denying just READ_CALL_LOG, one of the three grants, is expected to be enough to turn
        // caller id off.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        controller.resume();
        assertFalse(((Switch) controller.get().findViewById(R.id.switch_caller_id)).isChecked());
        assertFalse(((Switch) controller.get().findViewById(R.id.switch_whatsapp_caller_id)).isChecked());
        // A default of true means the assertion passes only if false was actually stored, not if
        // the key was removed.
        assertFalse(prefs().getBoolean("caller_id_enabled", true));
        assertFalse(prefs().getBoolean("whatsapp_caller_id_enabled", true));
    }

    @Test
    public void bubbleDurationAndUnitAreStored() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        EditText duration = activity.findViewById(R.id.et_bubble_duration);
        // Each setText goes through the field's text listener at once, so "15" is stored right
        // away as the int 15.
        duration.setText("15");
        assertEquals(15, prefs().getInt("bubble_duration", 0));
        // Text that is not a number is expected to store 0; the default of -1 tells a stored 0
        // apart from a removed key.
        duration.setText("خمس");
        assertEquals(0, prefs().getInt("bubble_duration", -1));

        ((Spinner) activity.findViewById(R.id.spinner_bubble_unit)).setSelection(2);
        // The selection reaches the spinner's listener through the main looper, so it is run
        // before reading the stored position, which is the index 2 and not the item text.
        idle();
        assertEquals(2, prefs().getInt("bubble_duration_unit", 0));
    }
}
