/*
 * Resolves the launcher activity from the package manager instead of naming it, starts that
 * activity with the launch intent and checks two things: the WebView loaded the login page of the
 * domain the tree supplies, and that domain was saved. The class does not extend AppTestSupport,
 * so the tree is whatever the firebase.database.file property holds for the run.
 */
package net.valnovo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app's start: the launcher intent of the packaged manifest, with the tree the run names. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherIntentLoadsLoginPageOfTheTreeDomain() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("net.valnovo.app");
        // The manifest names the class only as a string; the cast holds because a launch intent
        // targets an activity.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.myWebView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The URL and the titles of the dialogs on screen are printed, so a failed run shows what
        // the app did instead.
        System.out.println("WebView: " + url);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) System.out.println("Dialog: " + shadowOf((android.app.AlertDialog) dialog).getTitle());
        }

        assertEquals("http://127.0.0.1:8099/shop/login.php", url);
        assertEquals("http://127.0.0.1:8099/shop", activity.getSharedPreferences("AppPrefs", 0).getString("saved_domain", ""));
    }
}
