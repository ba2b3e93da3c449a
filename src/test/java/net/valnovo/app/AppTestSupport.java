/*
 * Base class for the Robolectric tests. It saves and restores the system property that points the
 * app at a JSON file serving as its Realtime Database tree, and before each test it turns overlay
 * access off and empties the notification-listener setting. Helpers write a tree, reach AppPrefs,
 * drain or poll the main looper, fake connectivity, start MainActivity and call its JavaScript
 * bridge. Call useTree before startMain so that the start sees the new tree.
 */
package net.valnovo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** What the tests share: the Realtime Database tree, the app's settings and the main screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Name of the system property that holds the path of the tree file.
     */
    private static final String TREE = "firebase.database.file";
    /**
     * The value the property had before the test, put back in restoreTree so each test starts from
     * the run's own tree.
     */
    private String exampleTree;
    protected Application app;

    @Before
    public void keepTree() {
        exampleTree = System.getProperty(TREE);
        app = RuntimeEnvironment.getApplication();
        // both outlive a test: Robolectric keeps the first, androidx caches the second
        ShadowSettings.setCanDrawOverlays(false);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
    }

    @After
    public void restoreTree() {
        System.setProperty(TREE, exampleTree);
    }

    /** The Realtime Database tree for this test, in JSON (single quotes allowed). */
    protected void useTree(String json) throws Exception {
        // Creates a new temporary file on each call; deleteOnExit removes it only when the JVM
        // ends, not after the test.
        File file = File.createTempFile("tree", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // This setting lasts until restoreTree runs after the test.
        System.setProperty(TREE, file.getPath());
    }

    protected SharedPreferences prefs() {
        // The app uses the same file, so tests can seed or read its settings directly.
        return app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    protected static void idle() {
        // Runs every task already due on the main looper; delayed tasks stay queued until the
        // clock is advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about five seconds in all, and idles after each
        // sleep so that results posted from worker threads run. It returns quietly on timeout, so
        // callers assert the condition afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline is modelled as a null active network; online is a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    protected ActivityController<MainActivity> startMain(Intent intent) {
        // setup drives create, start and resume, and idling afterwards runs what those steps
        // posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    protected static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.myWebView);
    }

    /** Calls a method of the "SUNSHOPGROUB" bridge as the page's JavaScript would. */
    protected static Object bridge(MainActivity activity, String method) throws Exception {
        // Looks up the object registered under that name on the WebView and calls a public method
        // by name with no arguments, so only parameterless bridge methods can be reached this way.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("SUNSHOPGROUB");
        Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(bridge);
    }

    /** The first view under root whose text is the given one. */
    protected static View findByText(View root, String text) {
        // Searches depth-first, parent before children; contentEquals compares characters, so
        // styled text matches a plain string.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
