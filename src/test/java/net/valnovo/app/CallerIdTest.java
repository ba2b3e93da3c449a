/*
 * Runs the phone and chat-app caller-ID paths end to end against a local backend and reads their
 * effects from the service starts they cause and from the call_logs table. Each lookup starts
 * FloatingBubbleService twice, first with a placeholder and then with the backend's answer, and
 * nextBubble consumes these starts in order. Setup stores the backend's domain and a valid user
 * and session and allows overlays. After that, only the enable flags and the incoming data decide
 * what happens.
 */
package net.valnovo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

import stubs.ShopBackend;

/** Phone and WhatsApp caller ID against the shop's backend stand-in. */
public class CallerIdTest extends AppTestSupport {
    private ShopBackend backend;

    @Before
    public void startBackend() throws Exception {
        // Session s-7 belongs to user 7, and exactly one number has a known caller.
        backend = ShopBackend.start("{'sessions':{'7':'s-7'},'callers':{'5321234567':{'name':'Ali Kaya','language':'Turkish','notes':'VIP'}}}", 0);
        prefs().edit().putString("saved_domain", "http://127.0.0.1:" + backend.getPort() + "/shop")
                .putString("api_user_id", "7").putString("api_session_id", "s-7").apply();
        // AppTestSupport's @Before runs first and turns overlays off, so this one turns them back
        // on.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Sends the ringing phone-state broadcast with the number and idles so that its receiver runs.
     */
    private void ring(String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        idle();
    }

    /** The caller_data of the next start of FloatingBubbleService, waiting for it if need be. */
    private JSONObject nextBubble() throws Exception {
        // A one-element array lets the lambda keep the intent it read; getNextStartedService
        // removes each start from the queue, so successive calls return successive starts.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(FloatingBubbleService.class.getName(), started[0].getComponent().getClassName());
        return new JSONObject(started[0].getStringExtra("caller_data"));
    }

    private String loggedRows() {
        StringBuilder rows = new StringBuilder();
        // Each row becomes phone|name|language|notes followed by a semicolon, so one string
        // compares the whole table.
        try (Cursor c = new CallLogDatabaseHelper(app).getReadableDatabase().rawQuery("SELECT phone, name, language, notes FROM call_logs", null)) {
            while (c.moveToNext()) rows.append(c.getString(0)).append('|').append(c.getString(1)).append('|')
                    .append(c.getString(2)).append('|').append(c.getString(3)).append(';');
        }
        return rows.toString();
    }

    @Test
    public void phoneCallShowsAndLogsTheCaller() throws Exception {
        prefs().edit().putBoolean("caller_id_enabled", true).apply();
        ring("5321234567");
        // The first start carries the placeholder name while the lookup runs, and the second
        // carries the backend's answer, which is also logged.
        assertEquals("جاري البحث عن الاسم...", nextBubble().getString("name"));
        JSONObject answer = nextBubble();
        assertEquals("Ali Kaya", answer.getString("name"));
        assertEquals("Turkish", answer.getString("language"));
        assertEquals("VIP", answer.getString("notes"));
        assertEquals("5321234567|Ali Kaya|Turkish|VIP;", loggedRows());

        ring("5550001111");
        nextBubble();
        // An unknown number still yields two starts and a log row, with a default name, a dash for
        // language and the no-data note.
        assertEquals("لا يوجد بيانات لهذا الرقم", nextBubble().getString("notes"));
        assertEquals("5321234567|Ali Kaya|Turkish|VIP;5550001111|غير معروف|-|لا يوجد بيانات لهذا الرقم;", loggedRows());
    }

    @Test
    public void shortNumbersAndDisabledCallerIdStartNothing() {
        prefs().edit().putBoolean("caller_id_enabled", true).apply();
        // A five-digit number starts no lookup even with caller ID on.
        ring("12345");
        assertNull(shadowOf(app).getNextStartedService());
        prefs().edit().putBoolean("caller_id_enabled", false).apply();
        ring("5321234567");
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Builds a call-category notification posted by pkg, with the caller in the title extra and
     * the call text in the text extra.
     */
    private static StatusBarNotification notification(String pkg, String title, String text) {
        Notification n = new Notification();
        n.extras.putCharSequence("android.title", title);
        n.extras.putCharSequence("android.text", text);
        n.category = Notification.CATEGORY_CALL;
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Test
    public void whatsAppCallShowsTheCallerOnce() throws Exception {
        prefs().edit().putBoolean("whatsapp_caller_id_enabled", true).apply();
        WhatsAppCallListener listener = Robolectric.setupService(WhatsAppCallListener.class);
        // A call from another package and a message-category notification from the watched package
        // are both ignored.
        listener.onNotificationPosted(notification("com.example.chat", "+90 532 123 45 67", "Incoming voice call"));
        StatusBarNotification message = notification("com.whatsapp.w4b", "+90 532 123 45 67", "Call me later");
        message.getNotification().category = Notification.CATEGORY_MESSAGE;
        listener.onNotificationPosted(message);
        assertNull(shadowOf(app).getNextStartedService());

        listener.onNotificationPosted(notification("com.whatsapp.w4b", "+90 532 123 45 67", "Incoming voice call"));
        // Both the placeholder and the answer get the business-call suffix appended to their
        // notes.
        assertEquals("يرجى الانتظار... (مكالمة واتساب للأعمال)", nextBubble().getString("notes"));
        JSONObject answer = nextBubble();
        assertEquals("Ali Kaya", answer.getString("name"));
        assertEquals("VIP (مكالمة واتساب للأعمال)", answer.getString("notes"));

        // The same call posted again starts nothing; the half-second wait and the idle give any
        // background lookup time to appear before asserting that none did.
        listener.onNotificationPosted(notification("com.whatsapp.w4b", "+90 532 123 45 67", "Incoming voice call"));
        Thread.sleep(500);
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
