/*
 * Robolectric tests of PermissionsActivity's status rows and request buttons. The first test keeps
 * one ActivityController so that it can pause the same activity, change the grants through
 * Robolectric shadows and resume it, which shows the rows are read again on resume and not only
 * built once. The second test clicks each button and checks either the runtime permissions it asks
 * for or the action of the Settings intent it starts.
 */
package net.valnovo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

public class PermissionsActivityTest extends AppTestSupport {
    /**
     * Exact text expected in a status row; assertEquals compares every character, symbol included,
     * so any change to the activity's wording must be copied here.
     */
    private static final String GRANTED = "الحالة: الصلاحية مفعلة ✔️";
    private static final String NOT_GRANTED = "الحالة: غير مفعلة ❌";

    /**
     * Finds the view by id, casts it to TextView and returns its text as a String so it can be
     * compared with the constants; an id of another view type throws ClassCastException.
     */
    private static String status(PermissionsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsFollowTheGrantsOnEveryResume() {
        // setup() takes the activity through create, start and resume, and keeping the controller
        // lets the test pause and resume this same instance later.
        ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class).setup();
        PermissionsActivity activity = controller.get();
        assertEquals(NOT_GRANTED, status(activity, R.id.tv_call_log_status));
        assertEquals(NOT_GRANTED, status(activity, R.id.tv_overlay_status));
        assertEquals(NOT_GRANTED, status(activity, R.id.tv_notif_listener_status));
        // Unlike the three rows above, the notification row is expected to read granted before the
        // test grants anything.
        assertEquals(GRANTED, status(activity, R.id.tv_notif_status));
        assertTrue(activity.findViewById(R.id.btn_request_call_log).isEnabled());

        // Pausing first makes the resume below a new onResume, the only point where the changed
        // grants can reach the rows.
        controller.pause();
        // The three permissions the call-log button asks for, as the second test shows, are
        // granted together here.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.resume();
        assertEquals(GRANTED, status(activity, R.id.tv_call_log_status));
        assertEquals(GRANTED, status(activity, R.id.tv_overlay_status));
        assertEquals(GRANTED, status(activity, R.id.tv_install_status));
        Button callLog = activity.findViewById(R.id.btn_request_call_log);
        // Once granted, the call-log button is expected to be disabled and relabelled.
        assertFalse(callLog.isEnabled());
        assertEquals("مفعل مسبقاً", callLog.getText().toString());
        // The test sets nothing for autostart, and this row is expected to show its own
        // manual-check text.
        assertEquals("الحالة: يرجى التحقق يدوياً ⚠️", status(activity, R.id.tv_autostart_status));
    }

    /**
     * Clicks the button and takes the next intent from the shadow's queue of started activities;
     * if the click started nothing, getNextStartedActivity gives null and getAction throws
     * NullPointerException.
     */
    private String clickAndGetAction(PermissionsActivity activity, int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity().getAction();
    }

    @Test
    public void eachButtonAsksOrOpensItsScreen() {
        PermissionsActivity activity = Robolectric.setupActivity(PermissionsActivity.class);
        activity.findViewById(R.id.btn_request_call_log).performClick();
        // assertArrayEquals checks order too, so the request must list phone state, call log, then
        // contacts.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.findViewById(R.id.btn_request_notif).performClick();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Empties the queue of started intents so that each clickAndGetAction below reads the
        // intent of its own click and not one left from the steps above.
        shadowOf(activity).clearNextStartedActivities();

        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, clickAndGetAction(activity, R.id.btn_request_overlay));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, clickAndGetAction(activity, R.id.btn_request_install));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, clickAndGetAction(activity, R.id.btn_request_battery));
        // Autostart and the advanced button both open the app details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, clickAndGetAction(activity, R.id.btn_request_autostart));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, clickAndGetAction(activity, R.id.btn_request_advanced));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, clickAndGetAction(activity, R.id.btn_request_notif_listener));
    }
}
