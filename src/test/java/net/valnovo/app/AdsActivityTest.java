/*
 * Checks how the ads screen closes in three cases. With an interstitial unit set it finishes after
 * setup and swallows Back with a toast while it is still open. With an empty unit it finishes once
 * loading fails. When the server reports an ads value for the signed-in user, it finishes already
 * during create.
 */
package net.valnovo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.ShopBackend;

public class AdsActivityTest extends AppTestSupport {

    @Test
    public void interstitialIsShownThenTheScreenClosesAndBackIsBlocked() {
        prefs().edit().putString("interstitial_ad_id", "ca-app-pub-1/2").apply();
        AdsActivity activity = Robolectric.buildActivity(AdsActivity.class).setup().get();
        idle();
        assertTrue(activity.isFinishing());

        // The callback is still enabled after the press, so Back is consumed instead of closing
        // the screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("يرجى الانتظار حتى يظهر الإعلان", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }

    @Test
    public void failedLoadClosesTheScreen() {
        // An empty unit id makes the load fail, and the progress view is hidden before the screen
        // finishes.
        prefs().edit().putString("interstitial_ad_id", "").apply();
        AdsActivity activity = Robolectric.buildActivity(AdsActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.loading_ads_progress).getVisibility());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsValueFromTheServerSuppressesAds() throws Exception {
        // The backend knows session s-7 for user 7 and an ads_values entry of 2 for that user.
        ShopBackend backend = ShopBackend.start("{'sessions':{'7':'s-7'},'ads_values':{'7':2}}", 0);
        try {
            useTree("{}");
            String domain = "http://127.0.0.1:" + backend.getPort() + "/shop";
            // The wrong session id is rejected, so after a fixed one-second wait the stored value
            // is still 0; only a wait can show that nothing arrived.
            prefs().edit().putString("saved_domain", domain).putString("api_user_id", "7").putString("api_session_id", "wrong").apply();
            startMain(null);
            Thread.sleep(1000);
            assertEquals(0, prefs().getInt("ads_value", 0));

            prefs().edit().putString("api_session_id", "s-7").apply();
            startMain(null);
            await(() -> prefs().getInt("ads_value", 0) == 2);
            assertEquals(2, prefs().getInt("ads_value", 0));
            // With ads_value 2 stored, the ads screen finishes already during create.
            assertTrue(Robolectric.buildActivity(AdsActivity.class).create().get().isFinishing());
        } finally {
            backend.stop();
        }
    }
}
