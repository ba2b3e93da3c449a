/*
 * Exercises MainActivity's start sequence and page handling through Robolectric, from the gating
 * dialogs and remote settings to the WebView client, downloads, the ads timer and the text
 * language. Most tests write a tree with useTree before startMain. Several start the activity more
 * than once in a test, because preferences and recorded dialogs carry over from one start to the
 * next. Dialogs are found by a visible text through dialogWith and pressed through click, both
 * walking the dialog's view tree.
 */
package net.valnovo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MainActivityTest extends AppTestSupport {
    /**
     * Local shop domain named by the trees in this class; expected page URLs are this plus a path.
     */
    private static final String DOMAIN = "http://127.0.0.1:8099/shop";
    /**
     * Minimal tree holding only app_domain, which is enough for the login page to load.
     */
    private static final String TREE = "{'app_domain':'" + DOMAIN + "'}";

    /**
     * Recorded dialogs persist across starts, so isShowing filters out dismissed ones; the first
     * match wins, and null means no dialog on screen shows that text.
     */
    private static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && findByText(dialog.getWindow().getDecorView(), text) != null) return dialog;
        }
        return null;
    }

    private static void click(Dialog dialog, String text) {
        // The text must be present, or findByText returns null and the click throws; the idle then
        // runs the click's effects.
        findByText(dialog.getWindow().getDecorView(), text).performClick();
        idle();
    }

    @Test
    public void notificationsOffDisableCallerIdAndAskForThem() {
        // Caller ID is on but notifications are blocked, so the start turns caller ID off and,
        // lacking the permission, requests POST_NOTIFICATIONS.
        prefs().edit().putBoolean("caller_id_enabled", true).apply();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationsEnabled(false);
        MainActivity activity = startMain(null).get();
        assertFalse(prefs().getBoolean("caller_id_enabled", true));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // permission held but notifications still off: the dialog leads to the app's notification settings
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = startMain(null).get();
        // The dialog is found by its button text.
        Dialog dialog = dialogWith("فتح الإعدادات للتفعيل");
        assertEquals("الإشعارات معطلة", shadowOf(dialog).getTitle());
        shadowOf(activity).clearNextStartedActivities();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the app's notification settings.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // No page has been loaded while this dialog is up.
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void noNetworkShowsStrictDialogAndRetryStartsTheApp() throws Exception {
        useTree(TREE);
        // Offline at start, a retry dialog appears and the page is not loaded.
        setOnline(false);
        MainActivity activity = startMain(null).get();
        AlertDialog dialog = (AlertDialog) dialogWith("إعادة المحاولة");
        assertEquals("انقطاع الاتصال", shadowOf(dialog).getTitle());
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());

        setOnline(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After the retry the load arrives only later; advancing the clock 1.5 s covers the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        idle();
        assertEquals(DOMAIN + "/login.php", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void remoteSettingsAreStoredAndUsed() throws Exception {
        // Each remote value lands in a preference: app_user_agent in saved_user_agent and the
        // WebView's user agent, the two ad units in interstitial_ad_id and app_open_ad_id, and
        // google_client_id in CLIENT_ID.
        useTree("{'app_domain':'" + DOMAIN + "','app_user_agent':'ValnovoUA/1','app_ads_units':{'interstitial_id':'int-1','app_open_id':'open-1'},"
                + "'app_settings':{'google_client_id':'client-1'}}");
        MainActivity activity = startMain(null).get();
        assertEquals("ValnovoUA/1", prefs().getString("saved_user_agent", ""));
        assertEquals("ValnovoUA/1", webView(activity).getSettings().getUserAgentString());
        assertEquals("int-1", prefs().getString("interstitial_ad_id", ""));
        assertEquals("open-1", prefs().getString("app_open_ad_id", ""));
        assertEquals("client-1", prefs().getString("CLIENT_ID", ""));
        // The start also creates the loud alerts channel.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("VALNOVO_Alerts_Loud"));
    }

    @Test
    public void domainChangesAndMissingDomain() throws Exception {
        // The saved domain differs from the tree's, so it is replaced, the login page loads from
        // the new domain and a toast reports the change.
        prefs().edit().putString("saved_domain", "http://old.example").apply();
        useTree(TREE);
        MainActivity activity = startMain(null).get();
        assertEquals(DOMAIN, prefs().getString("saved_domain", ""));
        assertEquals(DOMAIN + "/login.php", shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(ShadowToast.showedToast("تم تحديث رابط الموقع تلقائياً"));

        // With no saved domain and none in the tree, only a toast appears, because the page has
        // nowhere to go.
        prefs().edit().clear().apply();
        useTree("{}");
        startMain(null);
        assertEquals("لم يتم العثور على رابط للموقع، يرجى المحاولة لاحقاً.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void welcomeOnlyOnFirstStart() {
        startMain(null);
        assertNotNull(dialogWith("أهلاً بك في تطبيقنا. نتمنى لك تجربة ممتعة ومفيدة."));
        // Clears the recorded dialogs, so the check below sees only the second start.
        ShadowDialog.reset();
        startMain(null);
        assertNull(dialogWith("أهلاً بك في تطبيقنا. نتمنى لك تجربة ممتعة ومفيدة."));
    }

    @Test
    public void announcementShowsUntilDismissedForGood() throws Exception {
        // An active announcement with id 7, a title, a body and a link on the shop domain.
        useTree("{'app_domain':'" + DOMAIN + "','app_announcement':{'is_active':true,'message_id':7,'title':'عرض','body':'خصم اليوم',"
                + "'link_url':'" + DOMAIN + "/offers.php'}}");
        MainActivity activity = startMain(null).get();
        Dialog dialog = dialogWith("خصم اليوم");
        assertNotNull(findByText(dialog.getWindow().getDecorView(), "عرض"));
        // The more button loads the link in the WebView.
        click(dialog, "عرض المزيد");
        assertEquals(DOMAIN + "/offers.php", shadowOf(webView(activity)).getLastLoadedUrl());

        // The announcement was not dismissed yet, so this start shows it again; the
        // dismiss-forever button stores its id.
        startMain(null);
        click(dialogWith("خصم اليوم"), "عدم العرض مرة أخرى");
        assertEquals(7, prefs().getInt("dismissed_announcement_id", -1));
        ShadowDialog.reset();
        // With id 7 stored, the same announcement is skipped.
        startMain(null);
        assertNull(dialogWith("خصم اليوم"));
    }

    @Test
    public void maintenanceHidesThePage() throws Exception {
        // Maintenance mode shows its message in a dialog and hides the WebView.
        useTree("{'app_domain':'" + DOMAIN + "','app_status':{'is_maintenance':true,'message':'صيانة حتى المساء'}}");
        MainActivity activity = startMain(null).get();
        assertNotNull(dialogWith("صيانة حتى المساء"));
        assertEquals(View.GONE, webView(activity).getVisibility());
    }

    @Test
    public void updateDialogsAndInstall() throws Exception {
        String apk = DOMAIN + "/app.apk";
        // Latest 3 with minimum 2 is a forced update for this build: there is no later button and
        // the page is hidden. The second tree, with minimum 1, only offers the update.
        useTree("{'app_domain':'" + DOMAIN + "','app_update':{'latest_version':3,'min_required_version':2,'download_url':'" + apk + "'}}");
        MainActivity activity = startMain(null).get();
        Dialog forced = dialogWith("تحديث وتثبيت");
        assertNull(findByText(forced.getWindow().getDecorView(), "متابعة (لاحقاً)"));
        assertEquals(View.GONE, webView(activity).getVisibility());

        // Installing enqueues one DownloadManager request for download_url.
        click(forced, "تحديث وتثبيت");
        ShadowDownloadManager shadowDm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, shadowDm.getRequestCount());
        assertEquals(apk, shadowOf(shadowDm.getRequest(0)).getUri().toString());

        // The download succeeds and installs are allowed, so the completion broadcast for id 0,
        // the first request, opens an activity for the APK MIME type.
        shadowOf(shadowDm.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());

        useTree("{'app_domain':'" + DOMAIN + "','app_update':{'latest_version':2,'min_required_version':1,'download_url':'" + apk + "'}}");
        activity = startMain(null).get();
        click(dialogWith("متابعة (لاحقاً)"), "تحديث وتثبيت");
        shadowOf(shadowDm.getRequest(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Without permission to install packages, the second completion opens the unknown-sources
        // settings instead.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void deepLinksOpenTheirPage() throws Exception {
        useTree(TREE);
        // open_path is appended to the domain.
        MainActivity activity = startMain(new Intent().putExtra("open_path", "orders.php")).get();
        assertEquals(DOMAIN + "/orders.php", shadowOf(webView(activity)).getLastLoadedUrl());

        // A url on the domain is loaded as it is.
        ActivityController<MainActivity> controller = startMain(new Intent().putExtra("url", DOMAIN + "/item.php?id=3"));
        assertEquals(DOMAIN + "/item.php?id=3", shadowOf(webView(controller.get())).getLastLoadedUrl());

        // A url on another host goes to an outside viewer, and the WebView loads the login page.
        controller.newIntent(new Intent().putExtra("url", "https://elsewhere.example/page"));
        idle();
        assertEquals("https://elsewhere.example/page", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        assertEquals(DOMAIN + "/login.php", shadowOf(webView(controller.get())).getLastLoadedUrl());

        // open_path also works through a new intent on the running activity.
        controller.newIntent(new Intent().putExtra("open_path", "cart.php"));
        idle();
        assertEquals(DOMAIN + "/cart.php", shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void pageLifeSavesSessionAndHandsOnLinks() throws Exception {
        useTree(TREE);
        MainActivity activity = startMain(null).get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // onPageFinished copies the domain's user_id and session_id cookies into api_user_id and
        // api_session_id.
        CookieManager.getInstance().setCookie(DOMAIN, "user_id=42");
        CookieManager.getInstance().setCookie(DOMAIN, "session_id=abc");
        client.onPageFinished(webView, DOMAIN + "/login.php");
        assertEquals("42", prefs().getString("api_user_id", ""));
        assertEquals("abc", prefs().getString("api_session_id", ""));

        // tel: links leave the WebView, links on the domain stay in it, and other hosts are handed
        // to another app.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+905321234567"));
        assertEquals("tel:+905321234567", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(webView, DOMAIN + "/cart.php"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/page"));
        assertEquals("https://elsewhere.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());

        // With two history entries, Back goes back in the WebView instead of finishing the
        // activity.
        shadowOf(webView).pushEntryToHistory(DOMAIN + "/login.php");
        shadowOf(webView).pushEntryToHistory(DOMAIN + "/cart.php");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void downloadsFromThePage() throws Exception {
        useTree(TREE);
        MainActivity activity = startMain(null).get();
        // A data: URL with base64 PNG content is saved through MediaStore under Download/ plus the
        // folder named in the toast; the save finishes asynchronously, hence the await.
        shadowOf(webView(activity)).getDownloadListener()
                .onDownloadStart("data:image/png;base64,iVBORw0KGgo=", "UA", null, "image/png", 8);
        await(() -> ShadowToast.showedToast("تم حفظ الفاتورة بنجاح في مجلد: الفواتير"));
        assertTrue(ShadowToast.showedToast("تم حفظ الفاتورة بنجاح في مجلد: الفواتير"));
        assertEquals("Download/الفواتير", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        // A download over http goes to DownloadManager and carries the cookie that CookieManager
        // holds for that URL as a lower-case cookie header.
        CookieManager.getInstance().setCookie(DOMAIN + "/invoice.pdf", "session_id=abc");
        shadowOf(webView(activity)).getDownloadListener()
                .onDownloadStart(DOMAIN + "/invoice.pdf", "UA", "attachment; filename=invoice.pdf", "application/pdf", 10);
        ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        await(() -> dm.getRequestCount() == 1);
        assertTrue(shadowOf(dm.getRequest(0)).getRequestHeaders().contains(Pair.create("cookie", "session_id=abc")));
    }

    @Test
    public void adTimerOpensAdsOnlyWhileOnlineAndInFront() throws Exception {
        useTree(TREE);
        ActivityController<MainActivity> controller = startMain(null);
        MainActivity activity = controller.get();
        shadowOf(activity).clearNextStartedActivities();
        // Within 180 s in the foreground, the timer opens the ads screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertEquals(AdsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // paused, then in the background: no ads; back in front: the timer starts again
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        controller.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertEquals(AdsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Offline, the timer opens nothing even while the activity is in front.
        setOnline(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void textsFollowTheLanguageCookie() {
        // The language cookie on the data domain chooses the texts, and en gives the English
        // welcome.
        CookieManager.getInstance().setCookie("https://data.shop.example/", "language=en");
        startMain(null);
        assertNotNull(dialogWith("Welcome to our app. We hope you have a great experience."));

        // Clearing the preferences makes the welcome dialog show again, and a code such as fr
        // falls back to the Arabic text.
        prefs().edit().clear().apply();
        CookieManager.getInstance().setCookie("https://data.shop.example/", "language=fr");
        startMain(null);
        assertNotNull(dialogWith("أهلاً بك في تطبيقنا. نتمنى لك تجربة ممتعة ومفيدة."));
    }
}
