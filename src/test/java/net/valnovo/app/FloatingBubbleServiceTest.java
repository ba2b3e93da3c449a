/*
 * Runs FloatingBubbleService under Robolectric and inspects the real window list. It checks that a
 * start shows a single bubble with the given caller and that later starts rewrite that same
 * window. It also checks that the buttons switch layouts and stop the service, and that the
 * auto-close delay follows the saved duration and unit.
 */
package net.valnovo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

public class FloatingBubbleServiceTest extends AppTestSupport {

    /**
     * Builds caller_data by string concatenation, so the values must not contain quotes or
     * backslashes.
     */
    private static Intent caller(String number, String name, String language, String notes) {
        return new Intent().putExtra("caller_number", number).putExtra("caller_data",
                "{\"name\":\"" + name + "\",\"language\":\"" + language + "\",\"notes\":\"" + notes + "\"}");
    }

    /** The one overlay window that holds the bubble, or null. */
    private static View bubble() {
        View found = null;
        // Scans every attached window; the bubble is the one holding tv_caller_name, and finding
        // two fails the test.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.findViewById(R.id.tv_caller_name) != null) {
                assertNull("a second bubble window", found);
                found = view;
            }
        }
        return found;
    }

    private static String text(View bubble, int id) {
        return ((TextView) bubble.findViewById(id)).getText().toString();
    }

    private ServiceController<FloatingBubbleService> start(Intent intent) {
        // Creates the service and delivers the intent as start id 1; later updates reuse the
        // controller with higher ids.
        return Robolectric.buildService(FloatingBubbleService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void startShowsTheCallerAndASecondStartUpdatesTheSameBubble() {
        ServiceController<FloatingBubbleService> controller = start(caller("5321234567", "جاري البحث عن الاسم...", "-", "يرجى الانتظار..."));
        // The start put the service in the foreground with a notification.
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        View first = bubble();
        assertEquals("5321234567", text(first, R.id.tv_caller_number));
        assertEquals("جاري البحث عن الاسم...", text(first, R.id.tv_caller_name));

        controller.withIntent(caller("5321234567", "Ali Kaya", "Turkish", "VIP")).startCommand(0, 2);
        // assertSame shows that the second start rewrote the attached view instead of adding a new
        // one.
        assertSame(first, bubble());
        assertEquals("Ali Kaya", text(first, R.id.tv_caller_name));
        assertEquals("Turkish", text(first, R.id.tv_caller_language));
        assertEquals("VIP", text(first, R.id.tv_caller_notes));
    }

    @Test
    public void buttonsMinimizeRestoreAndClose() {
        ServiceController<FloatingBubbleService> controller = start(caller("5321234567", "Ali Kaya", "Turkish", "VIP"));
        View bubble = bubble();
        bubble.findViewById(R.id.btn_minimize).performClick();
        assertEquals(View.GONE, bubble.findViewById(R.id.layout_expanded).getVisibility());
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.layout_collapsed).getVisibility());
        bubble.findViewById(R.id.btn_view).performClick();
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.layout_expanded).getVisibility());
        assertEquals(View.GONE, bubble.findViewById(R.id.layout_collapsed).getVisibility());

        bubble.findViewById(R.id.btn_close).performClick();
        // Lets anything the close posted run before the window list is read.
        idle();
        assertNull(bubble());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void bubbleClosesAfterTheChosenDuration() {
        ServiceController<FloatingBubbleService> controller = start(caller("5321234567", "Ali Kaya", "Turkish", "VIP"));
        // With no duration saved, the default 0 schedules nothing, so the bubble is still there
        // two hours later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        assertNotNull(bubble());

        // 5 in unit 0 means 5 seconds, so the second start schedules the close 5000 ms ahead.
        prefs().edit().putInt("bubble_duration", 5).putInt("bubble_duration_unit", 0).apply();
        controller.withIntent(caller("5559876543", "Ayse", "Turkish", "-")).startCommand(0, 2);
        // 4900 ms is just before the deadline, and 4900 + 200 = 5100 ms is just after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNotNull(bubble());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(bubble());
    }
}
