/*
 * Keeps one overlay window with a caller's number, name, language and notes on screen while the
 * service runs in the foreground. Each start command first promotes the service with a
 * low-importance notification. It then hands the intent extras to showBubble, which parses
 * caller_data, creates and attaches the window only when none is attached, rewrites its four texts
 * and restarts the auto-close countdown. bubbleView is the shared state: non-null means the window
 * is attached, so a later start updates it in place. Closing by button or timer detaches the
 * window, drops the notification and stops the service, and onDestroy also detaches the window.
 */
package net.valnovo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

/**
 * Shows the caller-ID bubble above other apps. CallReceiver and WhatsAppCallListener start it with
 * the extras caller_data (JSON with name, language, notes) and caller_number, first with a
 * placeholder and then with the server's answer, which updates the same bubble.
 */
public class FloatingBubbleService extends Service {
    /**
     * Preferences file read afresh on every start for the auto-close duration and its unit.
     */
    private static final String PREFS_NAME = "AppPrefs";
    /**
     * The channel is created only on Android 8.0 and later, but the builder passes its id on every
     * version.
     */
    private static final String CHANNEL_ID = "VALNOVO_Caller_ID";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Set only when the window is first attached; removeBubble reads it only while bubbleView is
     * non-null, so it is never read unset.
     */
    private WindowManager windowManager;
    private View bubbleView;
    /**
     * Posts on the main looper, the thread that owns the window's views, so closeBubble can touch
     * them when the timer fires.
     */
    private final Handler autoCloseHandler = new Handler(Looper.getMainLooper());
    /**
     * One fixed instance, so removeCallbacks matches whatever an earlier start posted.
     */
    private final Runnable autoCloseRunnable = this::closeBubble;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // يجب الدخول في وضع المقدمة فوراً بعد startForegroundService
        startForeground(NOTIFICATION_ID, buildNotification());

        // A restart with a null intent still goes to the foreground but leaves the bubble as it
        // is.
        if (intent != null) {
            showBubble(intent.getStringExtra("caller_number"), intent.getStringExtra("caller_data"));
        }
        // If the process is killed, the system does not recreate the service; a new bubble needs a
        // new start.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Checking first keeps repeated starts from creating the channel again; IMPORTANCE_LOW
            // posts the notification without sound.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "كاشف المتصل", NotificationManager.IMPORTANCE_LOW));
            }
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("كاشف المتصل يعمل الآن")
                .build();
    }

    private void showBubble(String callerNumber, String callerData) {
        JSONObject data;
        // A null or malformed caller_data lands in the catch block, and the empty object makes
        // every optString below return an empty string, so the bubble shows the number with blank
        // fields instead of failing.
        try {
            data = new JSONObject(callerData);
        } catch (Exception e) {
            data = new JSONObject();
        }

        // فقاعة واحدة فقط: أي بدء جديد يحدّث نفس الفقاعة
        if (bubbleView == null) {
            // Runs on the first start, or the first start after a close: inflate, wire the buttons
            // and attach. Later starts skip the whole block and only rewrite the texts, which is
            // why a second start never adds a second window.
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            bubbleView = LayoutInflater.from(this).inflate(R.layout.layout_floating_bubble, null);

            View collapsed = bubbleView.findViewById(R.id.layout_collapsed);
            View expanded = bubbleView.findViewById(R.id.layout_expanded);
            // Minimize and view only swap which of the two inner layouts is visible; the listeners
            // capture the views of this one inflation, which live as long as the window does.
            bubbleView.findViewById(R.id.btn_minimize).setOnClickListener(v -> {
                expanded.setVisibility(View.GONE);
                collapsed.setVisibility(View.VISIBLE);
            });
            bubbleView.findViewById(R.id.btn_view).setOnClickListener(v -> {
                collapsed.setVisibility(View.GONE);
                expanded.setVisibility(View.VISIBLE);
            });
            bubbleView.findViewById(R.id.btn_close).setOnClickListener(v -> closeBubble());

            // Overlay windows must use TYPE_APPLICATION_OVERLAY from Android 8.0 on; TYPE_PHONE
            // serves older versions.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // WRAP_CONTENT is needed because the view was inflated without a parent, so its root's
            // own size attributes are not applied; FLAG_NOT_FOCUSABLE leaves key input with the
            // app underneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            windowManager.addView(bubbleView, params);
        }

        ((TextView) bubbleView.findViewById(R.id.tv_caller_number)).setText(callerNumber);
        ((TextView) bubbleView.findViewById(R.id.tv_caller_name)).setText(data.optString("name"));
        ((TextView) bubbleView.findViewById(R.id.tv_caller_language)).setText(data.optString("language"));
        ((TextView) bubbleView.findViewById(R.id.tv_caller_notes)).setText(data.optString("notes"));

        // Runs on every start, so each update of the bubble restarts the countdown at its full
        // length.
        scheduleAutoClose();
    }

    /**
     * bubble_duration in the unit chosen in SettingsActivity (0 seconds, 1 minutes, 2 hours);
     * 0 keeps the bubble until it is closed.
     */
    private void scheduleAutoClose() {
        // Cancels the countdown of an earlier start before computing the new one.
        autoCloseHandler.removeCallbacks(autoCloseRunnable);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Stored as an int but widened to long, so the product below cannot overflow: 1000 hours
        // is 3,600,000,000 ms, more than an int holds.
        long duration = prefs.getInt("bubble_duration", 0);
        int unit = prefs.getInt("bubble_duration_unit", 0);
        // Unit 2 is hours and 1 is minutes; any other value, including the default 0, counts as
        // seconds. Example: duration 5 with unit 0 gives 5 × 1000 = 5000 ms.
        long unitMillis = unit == 2 ? 3600000L : unit == 1 ? 60000L : 1000L;
        // A negative duration also posts nothing.
        if (duration > 0) {
            autoCloseHandler.postDelayed(autoCloseRunnable, duration * unitMillis);
        }
    }

    private void closeBubble() {
        // removeBubble does nothing when called again, so the second call that onDestroy makes
        // after stopSelf finds bubbleView null and returns.
        removeBubble();
        // Passing true also removes the foreground notification.
        stopForeground(true);
        stopSelf();
    }

    private void removeBubble() {
        // Cancelling first keeps a pending timer from firing closeBubble after the window is gone.
        autoCloseHandler.removeCallbacks(autoCloseRunnable);
        if (bubbleView != null) {
            windowManager.removeView(bubbleView);
            // Clearing the reference lets the next start inflate and attach a fresh window.
            bubbleView = null;
        }
    }

    @Override
    public void onDestroy() {
        // Covers a service stopped from outside, where closeBubble never ran.
        removeBubble();
        super.onDestroy();
    }
}
