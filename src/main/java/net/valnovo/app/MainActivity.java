/*
 * Hosts a remotely configured web site in a WebView and surrounds it with native features: a
 * JavaScript bridge, Google sign-in, file downloads, printing, update, maintenance and
 * announcement dialogs, and a recurring ad screen. onResume gates everything: until notifications
 * are enabled and a network is present the WebView stays hidden, and only then does startAppLogic
 * run, guarded by isAppInitialized, to start the Firebase Realtime Database reads and the rest of
 * the setup. The site's base URL, user agent, sign-in client id and ad unit ids come from the
 * database and are cached in the AppPrefs SharedPreferences. The bridge, the URL filter,
 * loadDomainWithPath and the language lookup all read that same preferences file. Deep-link
 * targets from launching intents are parked in two pending fields and used up the next time
 * loadDomainWithPath builds a URL.
 */
package net.valnovo.app;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Single activity that owns the WebView for its whole life; its lifecycle callbacks drive the
 * notification and connectivity gating and start and stop the ad timer.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate right after setContentView; the callbacks, dialogs and bridge methods
     * below assume it is non-null from then on.
     */
    private WebView myWebView;
    /**
     * Built in code by setupLoadingProgressBar rather than taken from the layout; shown while a
     * page loads and while the first domain is being fetched.
     */
    private ProgressBar loadingProgress;
    /**
     * Kept so showStrictNoInternetDialog can refuse to stack a second copy, and so onResume can
     * dismiss it once a network is back.
     */
    private AlertDialog noInternetDialog;
    /**
     * Rebuilt on every startGoogleLogin call so that it always uses the latest client id stored in
     * preferences.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Registered in onCreate before anything else, because the Activity Result API only accepts
     * registrations made before the activity is started.
     */
    private ActivityResultLauncher<Intent> googleSignInLauncher;
    /**
     * The blocking notifications dialog; held so it is never shown twice and so onResume can close
     * it once notifications are enabled.
     */
    private AlertDialog notifDialog;

/**
 * Request code for the POST_NOTIFICATIONS runtime request; onRequestPermissionsResult matches it
 * to tell this request apart from others.
 */
private static final int NOTIFICATION_PERMISSION_CODE = 101;

    /**
     * True once startAppLogic has run. onResume resets it to false when notifications are turned
     * off, so enabling them again reruns startAppLogic; onNewIntent and the ad runnable also read
     * it.
     */
    private boolean isAppInitialized = false;

    /**
     * Delay between ad screen launches in milliseconds: 180000 ms is 3 minutes.
     */
    private static final long AD_INTERVAL = 180000;
    /**
     * Bound to the main looper so the ad runnable reads view state and starts activities on the UI
     * thread.
     */
    private Handler adHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while the ad timer is scheduled; startAdTimer uses the null check to avoid
     * queuing a second copy.
     */
    private Runnable adRunnable;
    /**
     * One preferences file holds every cached value: saved_domain, saved_user_agent, CLIENT_ID,
     * fcm_token, api_user_id, api_session_id, interstitial_ad_id, app_open_ad_id,
     * dismissed_announcement_id, is_first_time and caller_id_enabled.
     */
    private static final String PREFS_NAME = "AppPrefs";
    /**
     * Relative path from an "open_path" intent extra; loadDomainWithPath uses it only when no full
     * URL is pending, then clears it.
     */
    private String pendingPathToLoad = null;
    /**
     * Value of a "url" intent extra, absolute or relative; it takes priority over
     * pendingPathToLoad and is cleared once loadDomainWithPath has used it.
     */
    private String pendingFullUrlToLoad = null;
    /**
     * Registered only while an update download is in flight; unregisterUpdateReceiver clears it so
     * there is never more than one.
     */
    private BroadcastReceiver updateDownloadReceiver;
    /**
     * DownloadManager id of the current update download, so the completion receiver can ignore
     * broadcasts for other downloads; -1 until one is enqueued.
     */
    private long updateDownloadId = -1;

    /**
     * Sets up the WebView, its settings, the bridge, both clients and back handling, but loads no
     * page itself; the first load happens in fetchServerConfigurations, reached through
     * startAppLogic after onResume's checks pass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        googleSignInLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled or failed picker returns a non-OK result code and is ignored
                    // without any message.
                    if (result.getResultCode() == RESULT_OK) {
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                        try {
                            // getResult(ApiException.class) throws ApiException when sign-in
                            // failed, and its status code is shown in the toast below.
                            GoogleSignInAccount account = task.getResult(ApiException.class);
                            String idToken = account.getIdToken();
                            String email = account.getEmail();

                            // The launcher is registered before myWebView is assigned, so the null
                            // check keeps an early result from crashing.
                            if (myWebView != null) {
                                // The ID token and email are handed to the page's
                                // handleGoogleLogin function, which is expected to exist in the
                                // loaded site.
                                myWebView.evaluateJavascript("javascript:handleGoogleLogin('" + idToken + "', '" + email + "');", null);
                            }
                            Toast.makeText(this, "تم تسجيل الدخول بنجاح", Toast.LENGTH_SHORT).show();
                        } catch (ApiException e) {
                            Toast.makeText(this, "فشل تسجيل الدخول: " + e.getStatusCode(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        // Runs before setContentView so the deep-link extras of the launching intent are already
        // pending when the first URL is built.
        checkIntentForPath(getIntent());

        setContentView(R.layout.activity_main);

        myWebView = findViewById(R.id.myWebView);
        setupLoadingProgressBar();
        // The WebView starts invisible; startAppLogic or onResume reveal it only after the
        // notification and network checks pass.
        myWebView.setVisibility(View.INVISIBLE);

        WebSettings webSettings = myWebView.getSettings();

        // JavaScript and DOM storage are needed both by the site and by the bridge and the
        // window.print override injected after every page load.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        // Multiple-window support makes window.open and target="_blank" links go through
        // onCreateWindow below instead of replacing the current page.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        // Compatibility mode lets an HTTPS page load some insecure subresources instead of
        // blocking every one of them.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies must be kept because extractAndSaveCookies and getCurrentAppLanguage read the
        // session and language values back from CookieManager.
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(myWebView, true);

        // Native bridge exposed to the web page as "SUNSHOPGROUB"
        myWebView.addJavascriptInterface(new Object() {
            // WebView calls bridge methods on its own background thread, not the UI thread, so
            // every method here that touches views or starts activities posts its work with
            // runOnUiThread.
            @android.webkit.JavascriptInterface
            public void performPrint() {
                // Reached when the page calls window.print, which onPageFinished redirects to this
                // method after every load.
                runOnUiThread(() -> printWebViewDocument());
            }

            @android.webkit.JavascriptInterface
            public String getDeviceId() {
                // Returns the per-device ANDROID_ID string from secure settings.
                return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            @android.webkit.JavascriptInterface
            public String getFcmToken() {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // Returns an empty string until fetchAndSaveFCMToken has stored a token.
                return prefs.getString("fcm_token", "");
            }

            @android.webkit.JavascriptInterface
            public String getDeviceModel() {
                return android.os.Build.MODEL;
            }

            @android.webkit.JavascriptInterface
            public String getDeviceBrand() {
                return android.os.Build.BRAND;
            }

            @android.webkit.JavascriptInterface
            public String getOsVersion() {
                return android.os.Build.VERSION.RELEASE;
            }

            @android.webkit.JavascriptInterface
            public String getAppVersion() {
                try {
                    return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (Exception e) {
                    return "Unknown";
                }
            }

            @android.webkit.JavascriptInterface
            public void openAppSettings() {
                runOnUiThread(() -> {
                    try {
                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            @android.webkit.JavascriptInterface
            public void startGoogleLogin() {
                // CLIENT_ID is filled from the database by fetchServerConfigurations; while it is
                // still empty the call only shows a toast and returns, so the page can try again
                // later.
                runOnUiThread(() -> {
                    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    String clientId = prefs.getString("CLIENT_ID", "");

                    if (clientId.isEmpty()) {
                        Toast.makeText(MainActivity.this, "جاري إعداد تسجيل الدخول، يرجى المحاولة بعد قليل", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // requestIdToken needs the web client id so the signed-in account carries an
                    // ID token that the page can pass on to its server.
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(clientId)
                            .requestEmail()
                            .build();

                    mGoogleSignInClient = GoogleSignIn.getClient(MainActivity.this, gso);

                    // Signing out first clears the cached account, so the picker is shown on every
                    // login instead of the last account being reused silently; the intent is
                    // launched only after the sign-out completes.
                    mGoogleSignInClient.signOut().addOnCompleteListener(task -> {
                        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                        googleSignInLauncher.launch(signInIntent);
                    });
                });
            }

            @android.webkit.JavascriptInterface
            public void openAdsPage() {
                runOnUiThread(() -> {
                    try {
                        Intent intent = new Intent(MainActivity.this, AdsActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            @android.webkit.JavascriptInterface
            public void showCallLogPicker() {
                runOnUiThread(() -> {
                    // The permission is only checked here, never requested; without it the user
                    // just sees a toast and the page gets no callback.
                    if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.READ_CALL_LOG) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(MainActivity.this, "صلاحية قراءة سجل المكالمات غير ممنوحة", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Local holder for one row: the display name, the raw number and a readable
                    // call-type label.
                    class CallLogItem {
                        String displayName;
                        String number;
                        String typeStr;

                        CallLogItem(String n, String p, String t) {
                            this.displayName = n;
                            this.number = p;
                            this.typeStr = t;
                        }
                    }

                    java.util.List<CallLogItem> callList = new java.util.ArrayList<>();
                    android.net.Uri contacts = android.provider.CallLog.Calls.CONTENT_URI;

                    // Sorted newest first by date; try-with-resources closes the cursor even when
                    // a SecurityException is thrown partway through.
                    try (android.database.Cursor c = getContentResolver().query(contacts, null, null, null, CallLog.Calls.DATE + " DESC")) {
                        if (c != null) {
                            int numberIdx = c.getColumnIndex(CallLog.Calls.NUMBER);
                            int typeIdx = c.getColumnIndex(CallLog.Calls.TYPE);
                            int nameIdx = c.getColumnIndex(CallLog.Calls.CACHED_NAME);

                            // The size test comes before moveToNext, so at most 30 rows are read
                            // and the cursor is never advanced past the thirtieth.
                            while (callList.size() < 30 && c.moveToNext()) {
                                String phNumber = c.getString(numberIdx);
                                String callType = c.getString(typeIdx);
                                String callerName = c.getString(nameIdx);

                                String typeReadable = "غير معروف";
                                if (callType != null) {
                                    // Only outgoing, incoming, missed and rejected types get their
                                    // own label; any other type code keeps the default label set
                                    // just above.
                                    switch (Integer.parseInt(callType)) {
                                        case android.provider.CallLog.Calls.OUTGOING_TYPE:
                                            typeReadable = "صادرة ↗";
                                            break;
                                        case android.provider.CallLog.Calls.INCOMING_TYPE:
                                            typeReadable = "واردة ↙";
                                            break;
                                        case android.provider.CallLog.Calls.MISSED_TYPE:
                                            typeReadable = "فائتة ❌";
                                            break;
                                        case android.provider.CallLog.Calls.REJECTED_TYPE:
                                            typeReadable = "مرفوضة 🚫";
                                            break;
                                    }
                                }

                                // When the log has no cached contact name, the number itself is
                                // shown as the name.
                                if (callerName == null || callerName.isEmpty()) {
                                    callerName = phNumber;
                                }
                                callList.add(new CallLogItem(callerName, phNumber, typeReadable));
                            }
                        }
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }

                    // If there were no rows or the query failed, only a toast is shown and the
                    // dialog is never built.
                    if (callList.isEmpty()) {
                        Toast.makeText(MainActivity.this, "سجل المكالمات فارغ", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    ListView lv = new ListView(MainActivity.this);
                    lv.setDivider(new android.graphics.drawable.ColorDrawable(android.graphics.Color.parseColor("#BDC3C7")));
                    lv.setDividerHeight(3);
                    lv.setBackgroundColor(android.graphics.Color.WHITE);

                    android.widget.ArrayAdapter<CallLogItem> adapter = new android.widget.ArrayAdapter<CallLogItem>(MainActivity.this, 0, callList) {
                        @Override
                        public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                            // Rows are built in code; a recycled convertView is reused as is, and
                            // its tag stores the generated ids of its two TextViews so they can be
                            // found again without a layout file.
                            if (convertView == null) {
                                android.widget.LinearLayout layout = new android.widget.LinearLayout(getContext());
                                layout.setOrientation(android.widget.LinearLayout.VERTICAL);
                                layout.setPadding(40, 30, 40, 30);

                                android.widget.TextView nameView = new android.widget.TextView(getContext());
                                nameView.setId(android.view.View.generateViewId());
                                nameView.setTextSize(18);
                                nameView.setTypeface(null, android.graphics.Typeface.BOLD);
                                nameView.setTextColor(android.graphics.Color.parseColor("#2C3E50"));
                                layout.addView(nameView);

                                android.widget.TextView detailView = new android.widget.TextView(getContext());
                                detailView.setId(android.view.View.generateViewId());
                                detailView.setTextSize(14);
                                detailView.setPadding(0, 10, 0, 0);
                                layout.addView(detailView);

                                convertView = layout;
                                convertView.setTag(new int[]{nameView.getId(), detailView.getId()});
                            }

                            int[] ids = (int[]) convertView.getTag();
                            android.widget.TextView nameTv = convertView.findViewById(ids[0]);
                            android.widget.TextView detailTv = convertView.findViewById(ids[1]);

                            CallLogItem item = getItem(position);
                            nameTv.setText(item.displayName);
                            detailTv.setText(item.number + "  |  " + item.typeStr);

                            // The colour is chosen by matching text inside the label strings set
                            // above, so changing those labels requires changing these checks too:
                            // missed or rejected is red, incoming is blue, everything else is
                            // green.
                            if (item.typeStr.contains("فائتة") || item.typeStr.contains("مرفوضة")) {
                                detailTv.setTextColor(android.graphics.Color.parseColor("#E74C3C"));
                            } else if (item.typeStr.contains("واردة")) {
                                detailTv.setTextColor(android.graphics.Color.parseColor("#2980B9"));
                            } else {
                                detailTv.setTextColor(android.graphics.Color.parseColor("#27AE60"));
                            }
                            return convertView;
                        }
                    };
                    lv.setAdapter(adapter);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    TextView title = new TextView(MainActivity.this);
                    title.setText("سجل المكالمات (آخر 30)");
                    title.setPadding(40, 40, 40, 40);
                    title.setTextSize(20);
                    title.setTypeface(null, android.graphics.Typeface.BOLD);
                    title.setTextColor(android.graphics.Color.WHITE);
                    title.setBackgroundColor(android.graphics.Color.parseColor("#3498DB"));
                    title.setGravity(android.view.Gravity.CENTER);
                    builder.setCustomTitle(title);

                    builder.setView(lv);
                    builder.setNegativeButton("إلغاء", null);
                    AlertDialog dialog = builder.create();

                    // The listener is attached after create() because it needs the dialog to
                    // dismiss; a tap sends that row's number to the page's processSelectedNumber
                    // function.
                    lv.setOnItemClickListener((parent, view, position, id) -> {
                        String phoneNumber = callList.get(position).number;
                        myWebView.evaluateJavascript("processSelectedNumber('" + phoneNumber + "')", null);
                        dialog.dismiss();
                    });

                    dialog.show();
                });
            }

        }, "SUNSHOPGROUB");

        // Pages opened as new windows are handed to an external app
        myWebView.setWebChromeClient(new WebChromeClient() {
            // The new window gets a WebView that is never added to the layout; its first
            // navigation is caught and handed to an external app, so popup content is never shown
            // inside this activity.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
                WebView newWebView = new WebView(MainActivity.this);
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(MainActivity.this, getLangString("ext_browser"), Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(MainActivity.this, getLangString("ext_browser"), Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                });
                // Supplying the WebView through the transport and sending resultMsg is how WebView
                // expects a new window to be provided after returning true.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The spinner is shown and the page is dimmed to 40% opacity until onPageFinished
                // restores it.
                loadingProgress.setVisibility(View.VISIBLE);
                view.setAlpha(0.4f);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingProgress.setVisibility(View.GONE);
                // Fades the page back to full opacity over 250 ms.
                view.animate().alpha(1.0f).setDuration(250);
                // The page's JavaScript context starts fresh on every navigation, so window.print
                // has to be redirected to the bridge again after each load.
                String overrideJs = "window.print = function() { SUNSHOPGROUB.performPrint(); };";
                view.evaluateJavascript(overrideJs, null);
                // Flushing writes the cookies to storage, and the session cookies are then copied
                // into preferences for native code that calls the site's API.
                CookieManager.getInstance().flush();
                extractAndSaveCookies(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures hide the spinner; errors in images, scripts or frames
                // are left to the page.
                if (request.isForMainFrame()) {
                    loadingProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the app took care of the URL; false lets the WebView load
                // it.
                return handleCustomUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return handleCustomUrl(url);
            }

            // Pages of other hosts open outside, so the native bridge stays with the shop's own pages
            private boolean handleCustomUrl(String url) {
                String savedDomain = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("saved_domain", "");
                if (url.startsWith("whatsapp:") || url.startsWith("intent:") || url.startsWith("tel:") || url.startsWith("mailto:") || url.contains("api.whatsapp.com") || url.contains("wa.me") || (URLUtil.isNetworkUrl(url) && !isSameHost(url, savedDomain))) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, getLangString("ext_browser"), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
                return false;
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back steps through WebView history first; once it is empty the callback disables
                // itself and re-dispatches, so the default back handling runs.
                if (myWebView.canGoBack()) {
                    myWebView.goBack();
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the new intent; when the app is already initialised the
        // pending target is loaded right away, otherwise it waits for the first load in
        // startAppLogic.
        super.onNewIntent(intent);
        setIntent(intent);
        checkIntentForPath(intent);
        if (isAppInitialized) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String currentDomain = prefs.getString("saved_domain", "");
            loadDomainWithPath(currentDomain);
        }
    }

    /**
     * Intent extras only set the pending fields and never clear them; an extra that is absent or
     * empty leaves any earlier pending value in place.
     */
    private void checkIntentForPath(Intent intent) {
        if (intent != null) {
            // "open_path" is stored as is, even when null or empty; loadDomainWithPath skips empty
            // values.
            if (intent.hasExtra("open_path")) {
                pendingPathToLoad = intent.getStringExtra("open_path");
            }
            if (intent.getExtras() != null && intent.getExtras().containsKey("url")) {
                String fullUrl = intent.getExtras().getString("url");
                if (fullUrl != null && !fullUrl.isEmpty()) {
                    pendingFullUrlToLoad = fullUrl;
                }
            }
        }
    }

    private void loadDomainWithPath(String domain) {
        if (domain != null && !domain.isEmpty()) {
            String baseUrl = domain;
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/";
            }

            String finalUrl;

            if (pendingFullUrlToLoad != null && !pendingFullUrlToLoad.isEmpty()) {
                if (pendingFullUrlToLoad.startsWith("http://") || pendingFullUrlToLoad.startsWith("https://")) {
                    // An absolute URL on the site's own host is loaded as is; one on another host
                    // is opened outside and the WebView falls back to login.php.
                    if (isSameHost(pendingFullUrlToLoad, baseUrl)) {
                        finalUrl = pendingFullUrlToLoad;
                    } else {
                        String externalUrl = pendingFullUrlToLoad;
                        // Posted to the UI thread so this method can be called from any thread.
                        runOnUiThread(() -> {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(MainActivity.this, getLangString("ext_browser"), Toast.LENGTH_SHORT).show();
                            }
                        });
                        finalUrl = baseUrl + "login.php";
                    }
                } else if (pendingFullUrlToLoad.startsWith("/")) {
                    // The leading slash is dropped because the base already ends in one, so /a
                    // becomes base + a rather than base + /a.
                    finalUrl = baseUrl + pendingFullUrlToLoad.substring(1);
                } else {
                    finalUrl = baseUrl + pendingFullUrlToLoad;
                }
                pendingFullUrlToLoad = null;
            } else if (pendingPathToLoad != null && !pendingPathToLoad.isEmpty()) {
                // The path is appended verbatim; unlike the url extra, a leading slash here is not
                // stripped.
                finalUrl = baseUrl + pendingPathToLoad;
                pendingPathToLoad = null;
            } else {
                finalUrl = baseUrl + "login.php";
            }

            // Posted to the UI thread because WebView methods must run there.
            runOnUiThread(() -> myWebView.loadUrl(finalUrl));
        }
    }

    private boolean isSameHost(String url, String baseUrl) {
        String host = Uri.parse(url).getHost();
        String baseHost = Uri.parse(baseUrl).getHost();
        return host != null && baseHost != null && host.equalsIgnoreCase(baseHost);
    }

    /**
     * Called after every finished page. For the cookie string "a=1; user_id=42; session_id=xyz" it
     * stores 42 and xyz; a missing cookie stores an empty string, overwriting the previous value,
     * so the stored pair always mirrors the current cookies.
     */
    private void extractAndSaveCookies(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookiesString = cookieManager.getCookie(url);

        String userId = "";
        String sessionId = "";

        if (cookiesString != null) {
            String[] cookies = cookiesString.split(";");
            for (String cookie : cookies) {
                cookie = cookie.trim();
                if (cookie.startsWith("user_id=")) {
                    userId = cookie.substring("user_id=".length());
                } else if (cookie.startsWith("session_id=")) {
                    sessionId = cookie.substring("session_id=".length());
                }
            }
        }

        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString("api_user_id", userId);
        editor.putString("api_session_id", sessionId);
        editor.apply();
    }

    /**
     * The first launch comes 180000 ms after scheduling, and each run reschedules itself, so it
     * repeats until stopAdTimer. A tick that finds the app uninitialised, the WebView hidden or no
     * network skips the launch but keeps the schedule.
     */
    private void startAdTimer() {
        if (adRunnable == null) {
            adRunnable = () -> {
                if (isAppInitialized && myWebView.getVisibility() == View.VISIBLE && isNetworkAvailable()) {
                    Intent adIntent = new Intent(MainActivity.this, AdsActivity.class);
                    startActivity(adIntent);
                }
                adHandler.postDelayed(adRunnable, AD_INTERVAL);
            };
            adHandler.postDelayed(adRunnable, AD_INTERVAL);
        }
    }

    /**
     * Clearing the runnable lets the next startAdTimer begin a full new interval, so every pause,
     * including the one caused by the ad activity covering this one, restarts the countdown from
     * zero.
     */
    private void stopAdTimer() {
        if (adHandler != null && adRunnable != null) {
            adHandler.removeCallbacks(adRunnable);
            adRunnable = null;
        }
    }

    /**
     * Non-cancellable dialog. Retry shows the spinner, waits 1500 ms, then checks the network
     * again: if connected it runs startAppLogic or reveals the WebView and starts the ad timer; if
     * not, it shows this dialog again. Exit finishes the task and ends the process.
     */
    private void showStrictNoInternetDialog() {
        // Guards against stacking copies when onResume and the retry path both reach here.
        if (noInternetDialog != null && noInternetDialog.isShowing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getLangString("no_internet_title"));
        builder.setMessage("لا يمكن استخدام التطبيق بدون انترنت");
        builder.setCancelable(false);

        builder.setPositiveButton("إعادة المحاولة", (dialog, which) -> {
            dialog.dismiss();
            loadingProgress.setVisibility(View.VISIBLE);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                loadingProgress.setVisibility(View.GONE);
                if (isNetworkAvailable()) {
                    if (!isAppInitialized) {
                        startAppLogic();
                    } else {
                        myWebView.setVisibility(View.VISIBLE);
                    }
                    startAdTimer();
                } else {
                    showStrictNoInternetDialog();
                }
            }, 1500);
        });

        builder.setNegativeButton("خروج", (dialog, which) -> {
            finishAffinity();
            System.exit(0);
        });

        noInternetDialog = builder.create();
        noInternetDialog.show();
    }

    @Override
    protected void onResume() {
        // Notifications are checked before the network; the no-internet dialog and the WebView are
        // only dealt with once notifications are on.
        super.onResume();

        // areNotificationsEnabled is false both when the runtime permission is missing and when
        // the user turned notifications off in settings.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            if (notifDialog != null && notifDialog.isShowing()) {
                notifDialog.dismiss();
            }

            if (!isNetworkAvailable()) {
                myWebView.setVisibility(View.INVISIBLE);
                showStrictNoInternetDialog();
            } else {
                // When the network has come back, the strict dialog left from an earlier resume is
                // closed before the app continues.
                if (noInternetDialog != null && noInternetDialog.isShowing()) {
                    noInternetDialog.dismiss();
                }

                if (!isAppInitialized) {
                    startAppLogic();
                } else {
                    myWebView.setVisibility(View.VISIBLE);
                }
                startAdTimer();
            }
        } else {
            // Resetting the flag makes startAppLogic run again once notifications are re-enabled,
            // repeating its Firebase checks and setup; the stored caller_id_enabled flag is turned
            // off here too.
            isAppInitialized = false;
            myWebView.setVisibility(View.INVISIBLE);
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            prefs.edit().putBoolean("caller_id_enabled", false).apply();
            checkAndRequestNotificationPermission();
        }
    }

/**
 * On API 33 and up without the permission, the system prompt is requested and its answer arrives
 * in onRequestPermissionsResult; when the permission is held but notifications are still off, or
 * on older versions, the user is sent to the settings dialog instead.
 */
private void checkAndRequestNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_CODE);
            } else {
                showNotificationPermissionDialog();
            }
        } else {
            showNotificationPermissionDialog();
        }
}

/**
 * Non-cancellable and with a single button, so the user can only go to settings; onResume
 * dismisses it after they come back with notifications enabled, or shows it again if they are
 * still off.
 */
private void showNotificationPermissionDialog() {
        if (notifDialog != null && notifDialog.isShowing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getLangString("notif_req_title"));
        builder.setMessage(getLangString("notif_req_msg"));
        builder.setCancelable(false);

        builder.setPositiveButton(getLangString("btn_settings"), (dialog, which) -> {
            Intent intent = new Intent();
            // From API 26 the notification settings page of this app can be opened directly; older
            // versions get the general app details page.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else {
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(android.net.Uri.parse("package:" + getPackageName()));
            }
            startActivity(intent);
        });

        notifDialog = builder.create();
        notifDialog.show();
}

@Override
public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granting dismisses the settings dialog and starts the app at once; a denial or an empty
        // result, as when the prompt is interrupted, falls back to the settings dialog.
        if (requestCode == NOTIFICATION_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                if (notifDialog != null) notifDialog.dismiss();
                startAppLogic();
            } else {
                showNotificationPermissionDialog();
            }
        }
}

    /**
     * Runs at most once per initialisation because of the flag. The Firebase-backed checks are
     * asynchronous, so the welcome, announcement, maintenance and update dialogs can appear in any
     * order; fetchServerConfigurations is the step that loads the first page.
     */
    private void startAppLogic() {
        if (isAppInitialized) return;
        isAppInitialized = true;

        myWebView.setVisibility(View.VISIBLE);

        setupNotificationChannelWithSound();
        checkAndShowWelcomeMessage();
        checkAndShowFirebaseAnnouncement();
        checkAppMaintenanceStatus();
        checkAppUpdateStatus();
        fetchAndSaveFCMToken();
        fetchServerConfigurations();
        setupDownloadListener();
        AdStatusManager.syncAdsValueWithServer(this);
    }


    /**
     * Cached values come first: the saved user agent is applied and the saved domain loaded at
     * once if nothing is showing yet. Then app_user_agent, app_domain, app_ads_units and
     * app_settings/google_client_id are each read once. Without a cached domain the spinner stays
     * until the domain arrives.
     */
    private void fetchServerConfigurations() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String savedDomain = prefs.getString("saved_domain", "");
        String savedUserAgent = prefs.getString("saved_user_agent", "");

        if (!savedDomain.isEmpty()) {
            if (!savedUserAgent.isEmpty()) {
                myWebView.getSettings().setUserAgentString(savedUserAgent);
            }
            // getUrl is null only before the first load, so reruns from retry or re-initialisation
            // do not reload the page the user is on.
            if (myWebView.getUrl() == null) {
                loadDomainWithPath(savedDomain);
            }
        } else {
            loadingProgress.setVisibility(View.VISIBLE);
        }

        // Offline: with a cached domain the cached site is left to load on its own; with none, the
        // retry dialog is shown. The database reads are skipped either way.
        if (!isNetworkAvailable()) {
            if (savedDomain.isEmpty()) {
                showNoInternetDialog();
            }
            return;
        }

        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();

        rootRef.child("app_user_agent").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String uaFromFirebase = snapshot.getValue(String.class);
                // savedUserAgent is the value read before this request, so the user agent is
                // written and applied only when the database holds a different, non-blank value.
                if (uaFromFirebase != null && !uaFromFirebase.trim().isEmpty() && !uaFromFirebase.equals(savedUserAgent)) {
                    prefs.edit().putString("saved_user_agent", uaFromFirebase).apply();
                    runOnUiThread(() -> {
                        myWebView.getSettings().setUserAgentString(uaFromFirebase);
                        // The page is reloaded so the new user agent also applies to the request
                        // for the page already shown.
                        if (!savedDomain.isEmpty() && myWebView.getUrl() != null) {
                            myWebView.reload();
                        }
                    });
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {}
        });

        rootRef.child("app_domain").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String domainFromFirebase = snapshot.getValue(String.class);

                if (domainFromFirebase != null && !domainFromFirebase.trim().isEmpty()) {
                    // A new domain is saved, the cache is cleared and the new site loaded, with
                    // any pending deep link. The toast appears only when a previous domain
                    // existed, so the first launch loads silently.
                    if (!domainFromFirebase.equals(savedDomain)) {
                        prefs.edit().putString("saved_domain", domainFromFirebase).apply();

                        runOnUiThread(() -> {
                            loadingProgress.setVisibility(View.GONE);
                            myWebView.clearCache(true);
                            loadDomainWithPath(domainFromFirebase);
                            if (!savedDomain.isEmpty()) {
                                Toast.makeText(MainActivity.this, getLangString("domain_updated"), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    else {
                        if (savedDomain.isEmpty()) {
                            runOnUiThread(() -> {
                                loadingProgress.setVisibility(View.GONE);
                                loadDomainWithPath(domainFromFirebase);
                            });
                        }
                    }
                } else {
                    // With no domain in the database and none cached, the spinner is hidden, a
                    // toast is shown and the WebView stays blank.
                    if (savedDomain.isEmpty()) {
                        runOnUiThread(() -> {
                            loadingProgress.setVisibility(View.GONE);
                            Toast.makeText(MainActivity.this, getLangString("domain_not_found"), Toast.LENGTH_LONG).show();
                        });
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read only hides the spinner; the cached domain, if any, keeps being
                // used.
                runOnUiThread(() -> loadingProgress.setVisibility(View.GONE));
            }
        });

        FirebaseDatabase.getInstance().getReference("app_ads_units").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    String interstitialId = snapshot.child("interstitial_id").getValue(String.class);
                    String appOpenId = snapshot.child("app_open_id").getValue(String.class);

                    SharedPreferences.Editor editor = prefs.edit();
                    boolean hasAdChanges = false;

                    // Blank or missing ad unit ids do not overwrite cached ones, and the editor is
                    // applied only when at least one id changed.
                    if (interstitialId != null && !interstitialId.trim().isEmpty()) {
                        editor.putString("interstitial_ad_id", interstitialId);
                        hasAdChanges = true;
                    }
                    if (appOpenId != null && !appOpenId.trim().isEmpty()) {
                        editor.putString("app_open_ad_id", appOpenId);
                        hasAdChanges = true;
                    }
                    if (hasAdChanges) {
                        editor.apply();
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {}
        });

        FirebaseDatabase.getInstance().getReference("app_settings").child("google_client_id").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The stored CLIENT_ID is what startGoogleLogin waits for before it builds its
                // sign-in options.
                if (snapshot.exists()) {
                    String webClientId = snapshot.getValue(String.class);
                    prefs.edit().putString("CLIENT_ID", webClientId).apply();
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {}
        });
    }

    /**
     * Created only if missing, because a channel's importance and sound cannot be changed by the
     * app once the channel exists; changing them requires a new channel id.
     */
    private void setupNotificationChannelWithSound() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            String channelId = "VALNOVO_Alerts_Loud";

            if (manager != null && manager.getNotificationChannel(channelId) == null) {

                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        "تنبيهات تطبيق VALNOVO",
                        NotificationManager.IMPORTANCE_HIGH
                );

                channel.setDescription("الإشعارات الأساسية والهامة للتطبيق");
                channel.enableVibration(true);
                // The pattern is a 0 ms delay, 500 ms of vibration, a 250 ms pause and another 500
                // ms of vibration.
                channel.setVibrationPattern(new long[]{0, 500, 250, 500});
                channel.setBypassDnd(true);
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                channel.setSound(soundUri, audioAttributes);
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Reads the "language" cookie of the saved domain, or of a fixed default URL when none is
     * saved. "theme=dark; language=tr" gives tr, "language=fr" gives ar, and no such cookie also
     * gives ar; only the first language cookie counts.
     */
    private String getCurrentAppLanguage() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String targetDomain = prefs.getString("saved_domain", "https://data.shop.example/");
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieString = cookieManager.getCookie(targetDomain);

        if (cookieString != null) {
            String[] cookies = cookieString.split(";");
            for (String cookie : cookies) {
                cookie = cookie.trim();
                if (cookie.startsWith("language=")) {
                    String langCode = cookie.substring("language=".length());
                    if (langCode.equals("en") || langCode.equals("tr")) {
                        return langCode;
                    }
                    return "ar";
                }
            }
        }
        return "ar";
    }

    /**
     * Each call reads the cookie again, so native text follows the language the site currently has
     * selected. An unknown key comes back unchanged, so getLangString("missing") returns
     * "missing". Every key has English, Turkish and Arabic variants, with Arabic as the fallback.
     */
    private String getLangString(String key) {
        String lang = getCurrentAppLanguage();

        switch (key) {
            case "welcome_title":
                if (lang.equals("en")) return "Welcome!";
                if (lang.equals("tr")) return "Hoş Geldiniz!";
                return "مرحباً بك!";

            case "welcome_msg":
                if (lang.equals("en")) return "Welcome to our app. We hope you have a great experience.";
                if (lang.equals("tr")) return "Uygulamamıza hoş geldiniz. Keyifli bir deneyim dileriz.";
                return "أهلاً بك في تطبيقنا. نتمنى لك تجربة ممتعة ومفيدة.";

            case "btn_cont_welcome":
                if (lang.equals("en")) return "Continue";
                if (lang.equals("tr")) return "Devam";
                return "استمرار";

            case "no_internet_title":
                if (lang.equals("en")) return "Connection Lost";
                if (lang.equals("tr")) return "Bağlantı Kesildi";
                return "انقطاع الاتصال";

            case "no_internet_msg":
                if (lang.equals("en")) return "No internet connection. App needs internet to work properly.";
                if (lang.equals("tr")) return "İnternet bağlantısı yok. Uygulamanın çalışması için internet gereklidir.";
                return "عذراً، لا يوجد اتصال بالإنترنت. التطبيق يحتاج للإنترنت ليعمل بشكل صحيح.";

            case "btn_retry":
                if (lang.equals("en")) return "Retry";
                if (lang.equals("tr")) return "Yeniden Dene";
                return "إعادة المحاولة";

            case "domain_updated":
                if (lang.equals("en")) return "Website link updated automatically";
                if (lang.equals("tr")) return "Site bağlantısı otomatik güncellendi";
                return "تم تحديث رابط الموقع تلقائياً";

            case "domain_not_found":
                if (lang.equals("en")) return "Website link not found, try again later.";
                if (lang.equals("tr")) return "Site bağlantısı bulunamadı, daha sonra tekrar deneyin.";
                return "لم يتم العثور على رابط للموقع، يرجى المحاولة لاحقاً.";

            case "folder_name":
                if (lang.equals("en")) return "Invoices";
                if (lang.equals("tr")) return "Faturalar";
                return "الفواتير";

            case "screen_saved":
                if (lang.equals("en")) return "Invoice saved successfully to folder: ";
                if (lang.equals("tr")) return "Fatura başarıyla klasöre kaydedildi: ";
                return "تم حفظ الفاتورة بنجاح في مجلد: ";

            case "screen_fail":
                if (lang.equals("en")) return "Failed to save invoice: ";
                if (lang.equals("tr")) return "Fatura kaydedilemedi: ";
                return "فشل حفظ الفاتورة: ";

            case "dl_started":
                if (lang.equals("en")) return "Download started... Check folder: ";
                if (lang.equals("tr")) return "İndirme başladı... Klasörü kontrol edin: ";
                return "بدأ التحميل.. تفقد مجلد: ";

            case "updating_path":
                if (lang.equals("en")) return "Updating app path...";
                if (lang.equals("tr")) return "Uygulama yolu güncelleniyor...";
                return "جاري تحديث مسار التطبيق...";

            case "ext_browser":
                if (lang.equals("en")) return "Link requires external browser";
                if (lang.equals("tr")) return "Bağlantı harici tarayıcı gerektirir";
                return "الرابط يتطلب متصفح خارجي لعرضه";

            case "update_available":
                if (lang.equals("en")) return "New Update Available!";
                if (lang.equals("tr")) return "Yeni Güncelleme Mevcut!";
                return "تحديث جديد متاح!";

            case "update_desc_opt":
                if (lang.equals("en")) return "A new version is available.";
                if (lang.equals("tr")) return "Yeni bir sürüm mevcut.";
                return "يتوفر إصدار جديد، يرجى التحديث.";

            case "update_desc_force":
                if (lang.equals("en")) return "Update is required to continue.";
                if (lang.equals("tr")) return "Devam etmek için güncelleme gerekli.";
                return "تحديث إجباري مطلوب للاستمرار.";

            case "btn_update":
                if (lang.equals("en")) return "Update & Install";
                if (lang.equals("tr")) return "Güncelle ve Yükle";
                return "تحديث وتثبيت";

            case "btn_continue":
                if (lang.equals("en")) return "Continue (Later)";
                if (lang.equals("tr")) return "Devam et (Sonra)";
                return "متابعة (لاحقاً)";

            case "btn_exit":
                if (lang.equals("en")) return "Exit App";
                if (lang.equals("tr")) return "Uygulamadan Çık";
                return "خروج من التطبيق";

            case "downloading_update":
                if (lang.equals("en")) return "Downloading update...";
                if (lang.equals("tr")) return "Güncelleme indiriliyor...";
                return "جاري تنزيل التحديث...";

            case "enable_unknown_sources":
                if (lang.equals("en")) return "Please enable 'Install unknown apps' to complete update";
                if (lang.equals("tr")) return "Güncellemeyi tamamlamak için 'Bilinmeyen uygulamaları yükle' iznini etkinleştirin";
                return "يرجى تفعيل صلاحية 'تثبيت تطبيقات غير معروفة' لإكمال التحديث";

            case "sys_update_title":
                if (lang.equals("en")) return "System Update";
                if (lang.equals("tr")) return "Sistem Güncellemesi";
                return "تحديث النظام";

            case "sys_update_msg":
                if (lang.equals("en")) return "System is updating now, please try again later (You will receive a notification when the app is back online).";
                if (lang.equals("tr")) return "Sistem şu anda güncelleniyor, lütfen daha sonra tekrar deneyin (Uygulama tekrar çevrimiçi olduğunda size bildirim gönderilecektir).";
                return "يتم تحديث النظام الآن، يرجى المحاولة لاحقاً (سوف يتم إرسال إشعار لك عند عودة التطبيق للعمل).";

            case "btn_continue_reading":
                if (lang.equals("en")) return "Continue";
                if (lang.equals("tr")) return "Devam Et";
                return "استمرار";

            case "btn_dont_show_again":
                if (lang.equals("en")) return "Don't show again";
                if (lang.equals("tr")) return "Tekrar Gösterme";
                return "عدم العرض مرة أخرى";

            case "notif_req_title":
                if (lang.equals("en")) return "Notifications Disabled";
                if (lang.equals("tr")) return "Bildirimler Kapalı";
                return "الإشعارات معطلة";

            case "notif_req_msg":
                if (lang.equals("en")) return "You cannot use the app without enabling notifications. Please open settings and allow notifications.";
                if (lang.equals("tr")) return "Bildirimleri açmadan uygulamayı kullanamazsınız. Lütfen ayarları açın ve bildirimlere izin verin.";
                return "لا يمكنك استخدام التطبيق أثناء إغلاق الإشعارات. يرجى فتح الإعدادات والسماح بالإشعارات لتتمكن من الدخول.";

            case "btn_allow_notif":
                if (lang.equals("en")) return "Grant Permission";
                if (lang.equals("tr")) return "İzin Ver";
                return "منح الصلاحية";

            case "print_not_avail":
                if (lang.equals("en")) return "Printing not available on this device";
                if (lang.equals("tr")) return "Yazdırma hizmeti bu cihazda kullanılamıyor";
                return "خدمة الطباعة غير متوفرة في هذا الجهاز";

            case "btn_settings":
                if (lang.equals("en")) return "Open Settings";
                if (lang.equals("tr")) return "Ayarları Aç";
                return "فتح الإعدادات للتفعيل";

            default:
                return key;
        }
    }

    /**
     * Shows the announcement only when is_active is true, body is non-empty and message_id differs
     * from the last dismissed id. With dismissed id 7, message 8 is shown and 7 is not. The -1
     * default means a message with id 0 is shown on a fresh install.
     */
    private void checkAndShowFirebaseAnnouncement() {
        FirebaseDatabase.getInstance().getReference("app_announcement").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Boolean isActive = snapshot.child("is_active").getValue(Boolean.class);

                    if (isActive != null && isActive) {
                        // getSafeInt accepts both numbers and numeric strings from the database; a
                        // missing or unreadable id becomes 0.
                        int messageId = getSafeInt(snapshot.child("message_id"));
                        String title = snapshot.child("title").getValue(String.class);
                        String body = snapshot.child("body").getValue(String.class);
                        String linkUrl = snapshot.child("link_url").getValue(String.class);

                        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        int dismissedId = prefs.getInt("dismissed_announcement_id", -1);

                        if (messageId != dismissedId && body != null && !body.isEmpty()) {
                            // A missing title falls back to an emoji-only heading.
                            if (title == null) title = "📢";
                            showAnnouncementDialog(title, body, messageId, linkUrl);
                        }
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {}
        });
    }

    /**
     * The dialog is built in code and cannot be cancelled, so one of its buttons must close it.
     * "More" appears only when a link exists and loads it in the main WebView; "Don't show again"
     * stores this message's id.
     */
    private void showAnnouncementDialog(String title, String bodyText, int messageId, String linkUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(60, 60, 60, 60);

        TextView titleTextView = new TextView(this);
        titleTextView.setText(title);
        titleTextView.setTextSize(20);
        titleTextView.setTypeface(null, android.graphics.Typeface.BOLD);
        titleTextView.setTextColor(android.graphics.Color.parseColor("#333333"));
        titleTextView.setGravity(android.view.Gravity.CENTER);
        titleTextView.setPadding(0, 0, 0, 30);
        mainLayout.addView(titleTextView);

        ScrollView scrollView = new ScrollView(this);
        TextView bodyTextView = new TextView(this);
        bodyTextView.setText(bodyText);
        bodyTextView.setTextSize(16);
        bodyTextView.setTextColor(android.graphics.Color.parseColor("#666666"));
        bodyTextView.setLineSpacing(0, 1.3f);
        scrollView.addView(bodyTextView);

        // Zero height with weight 1 makes the scroll view take only the leftover space, so a long
        // body scrolls while the buttons stay on screen.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        scrollView.setLayoutParams(scrollParams);
        mainLayout.addView(scrollView);

        View spacer = new View(this);
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40);
        spacer.setLayoutParams(spacerParams);
        mainLayout.addView(spacer);

        LinearLayout buttonsLayout = new LinearLayout(this);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);

        Button moreInfoButton = null;

        if (linkUrl != null && !linkUrl.trim().isEmpty()) {
            moreInfoButton = new Button(this);
            moreInfoButton.setText("عرض المزيد");
            moreInfoButton.setTextColor(android.graphics.Color.WHITE);
            moreInfoButton.setTypeface(null, android.graphics.Typeface.BOLD);

            GradientDrawable btnShapeMore = new GradientDrawable();
            btnShapeMore.setColor(android.graphics.Color.parseColor("#2196F3"));
            btnShapeMore.setCornerRadius(20);
            moreInfoButton.setBackground(btnShapeMore);

            LinearLayout.LayoutParams moreBtnParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            moreBtnParams.setMargins(0, 0, 0, 20);
            moreInfoButton.setLayoutParams(moreBtnParams);
            buttonsLayout.addView(moreInfoButton);
        }

        Button continueButton = new Button(this);
        continueButton.setText(getLangString("btn_continue_reading"));
        continueButton.setTextColor(android.graphics.Color.WHITE);
        continueButton.setTypeface(null, android.graphics.Typeface.BOLD);

        GradientDrawable btnShapeContinue = new GradientDrawable();
        btnShapeContinue.setColor(android.graphics.Color.parseColor("#4CAF50"));
        btnShapeContinue.setCornerRadius(20);
        continueButton.setBackground(btnShapeContinue);

        Button dontShowAgainButton = new Button(this);
        dontShowAgainButton.setText(getLangString("btn_dont_show_again"));
        dontShowAgainButton.setTextColor(android.graphics.Color.parseColor("#757575"));
        dontShowAgainButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        buttonsLayout.addView(continueButton);
        buttonsLayout.addView(dontShowAgainButton);
        mainLayout.addView(buttonsLayout);

        builder.setView(mainLayout);
        builder.setCancelable(false);
        // The dialog is created before the listeners are wired because each of them dismisses it.
        AlertDialog customDialog = builder.create();

        if (moreInfoButton != null) {
            moreInfoButton.setOnClickListener(v -> {
                customDialog.dismiss();
                myWebView.loadUrl(linkUrl);
            });
        }

        continueButton.setOnClickListener(v -> customDialog.dismiss());

        dontShowAgainButton.setOnClickListener(v -> {
            // Only the most recently dismissed id is remembered, so dismissing a new message makes
            // an older id eligible to show again if the database returns to it.
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putInt("dismissed_announcement_id", messageId).apply();
            customDialog.dismiss();
            Toast.makeText(this, "تم إخفاء الرسالة", Toast.LENGTH_SHORT).show();
        });

        // The window background is made transparent so the white rounded shape set on the layout
        // shows its corners.
        if (customDialog.getWindow() != null) {
            customDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            GradientDrawable bgShape = new GradientDrawable();
            bgShape.setColor(android.graphics.Color.WHITE);
            bgShape.setCornerRadius(40);
            mainLayout.setBackground(bgShape);
        }

        customDialog.show();
    }

    /**
     * Database integers usually arrive as Long and are narrowed with intValue, so values beyond
     * the int range wrap. Strings are parsed, and anything else gives 0: "12" gives 12, while 12.5
     * (a Double), true or a missing node all give 0.
     */
    private int getSafeInt(DataSnapshot snapshot) {
        Object val = snapshot.getValue();
        if (val == null) return 0;
        if (val instanceof Long) return ((Long) val).intValue();
        if (val instanceof Integer) return (Integer) val;
        if (val instanceof String) {
            try { return Integer.parseInt((String) val); } catch (Exception e) { return 0; }
        }
        return 0;
    }

    /**
     * Compares the installed versionCode with both thresholds. With current 14: min 15 forces an
     * update; min 10 and latest 16 offers an optional one; latest 14 does nothing. Missing fields
     * become 0, so no prompt; without download_url nothing is shown.
     */
    private void checkAppUpdateStatus() {
        FirebaseDatabase.getInstance().getReference("app_update").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    int latestVersion = getSafeInt(snapshot.child("latest_version"));
                    int minRequiredVersion = getSafeInt(snapshot.child("min_required_version"));
                    String downloadUrl = snapshot.child("download_url").getValue(String.class);
                    String releaseNotes = snapshot.child("release_notes").getValue(String.class);

                    if (downloadUrl == null || downloadUrl.isEmpty()) return;

                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        int currentVersion = pInfo.versionCode;

                        if (currentVersion < minRequiredVersion) {
                            // Release notes from the database replace the default localized
                            // message when present.
                            String finalNotes = (releaseNotes != null) ? releaseNotes : getLangString("update_desc_force");
                            showUpdateCustomDialog(finalNotes, downloadUrl, true);
                        } else if (currentVersion < latestVersion) {
                            String finalNotes = (releaseNotes != null) ? releaseNotes : getLangString("update_desc_opt");
                            showUpdateCustomDialog(finalNotes, downloadUrl, false);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {}
        });
    }

    /**
     * A forced update hides the WebView and offers no way out, since the dialog cannot be
     * cancelled and has no cancel button. Tapping update starts the download, then disables the
     * button and turns it grey; an optional update also closes the dialog.
     */
    private void showUpdateCustomDialog(String message, String downloadUrl, boolean isForce) {
        if (isForce && myWebView != null) {
            myWebView.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(60, 60, 60, 60);
        mainLayout.setGravity(android.view.Gravity.CENTER);

        TextView emojiTextView = new TextView(this);
        emojiTextView.setText("🚀");
        emojiTextView.setTextSize(50);
        emojiTextView.setGravity(android.view.Gravity.CENTER);
        mainLayout.addView(emojiTextView);

        TextView titleTextView = new TextView(this);
        titleTextView.setText(getLangString("update_available"));
        titleTextView.setTextSize(22);
        titleTextView.setTypeface(null, android.graphics.Typeface.BOLD);
        titleTextView.setTextColor(android.graphics.Color.parseColor("#333333"));
        titleTextView.setGravity(android.view.Gravity.CENTER);
        titleTextView.setPadding(0, 30, 0, 20);
        mainLayout.addView(titleTextView);

        TextView messageTextView = new TextView(this);
        messageTextView.setText(message);
        messageTextView.setTextSize(16);
        messageTextView.setTextColor(android.graphics.Color.parseColor("#666666"));
        messageTextView.setGravity(android.view.Gravity.CENTER);
        messageTextView.setPadding(0, 0, 0, 50);
        mainLayout.addView(messageTextView);

        Button updateButton = new Button(this);
        updateButton.setText(getLangString("btn_update"));
        updateButton.setTextColor(android.graphics.Color.WHITE);
        updateButton.setTextSize(16);
        updateButton.setTypeface(null, android.graphics.Typeface.BOLD);

        GradientDrawable btnShape = new GradientDrawable();
        btnShape.setColor(android.graphics.Color.parseColor("#4CAF50"));
        btnShape.setCornerRadius(20);
        updateButton.setBackground(btnShape);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        updateButton.setLayoutParams(btnParams);
        mainLayout.addView(updateButton);

        builder.setView(mainLayout);
        builder.setCancelable(false);

        AlertDialog customDialog = builder.create();

        updateButton.setOnClickListener(v -> {
            downloadAndInstallUpdate(downloadUrl);
            updateButton.setText(getLangString("downloading_update"));
            updateButton.setEnabled(false);

            GradientDrawable disabledBtnShape = new GradientDrawable();
            disabledBtnShape.setColor(android.graphics.Color.parseColor("#9E9E9E"));
            disabledBtnShape.setCornerRadius(20);
            updateButton.setBackground(disabledBtnShape);

            if (!isForce) {
                customDialog.dismiss();
            }
        });

        if (!isForce) {
            Button cancelButton = new Button(this);
            cancelButton.setText(getLangString("btn_continue"));
            cancelButton.setTextColor(android.graphics.Color.parseColor("#757575"));
            cancelButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);

            LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cancelParams.setMargins(0, 20, 0, 0);
            cancelButton.setLayoutParams(cancelParams);

            cancelButton.setOnClickListener(v -> customDialog.dismiss());
            mainLayout.addView(cancelButton);
        }

        if (customDialog.getWindow() != null) {
            customDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            GradientDrawable bgShape = new GradientDrawable();
            bgShape.setColor(android.graphics.Color.WHITE);
            bgShape.setCornerRadius(40);
            mainLayout.setBackground(bgShape);
        }

        customDialog.show();
    }

    private void downloadAndInstallUpdate(String url) {
        // Any receiver from an earlier attempt is removed first, so only one completion receiver
        // exists and it tracks the newest download id.
        unregisterUpdateReceiver();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(getString(R.string.app_name) + " Update");
        request.setDescription(getLangString("downloading_update"));

        // A millisecond timestamp in the name keeps repeated downloads from colliding in the
        // public Downloads folder.
        String filename = "update_sun_" + System.currentTimeMillis() + ".apk";
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager != null) {
            // The id is kept so the receiver can pick this download out of every completion
            // broadcast on the device.
            updateDownloadId = manager.enqueue(request);
        }

        // Starts the installer once the update download completes
        updateDownloadReceiver = new BroadcastReceiver() {
            // Completions of other downloads, such as files saved from the page, carry different
            // ids and are ignored.
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == updateDownloadId) {
                    if (manager != null) {
                        Uri apkUri = manager.getUriForDownloadedFile(updateDownloadId);
                        if (apkUri != null) {
                            promptInstall(apkUri);
                        } else {
                            Toast.makeText(context, "فشل في العثور على مسار ملف التحديث", Toast.LENGTH_SHORT).show();
                        }
                        // Unregistered after the matching broadcast, whether or not the file was
                        // found.
                        unregisterUpdateReceiver();
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Unregistering can throw if the receiver was already removed; the exception is swallowed and
     * the field is cleared either way.
     */
    private void unregisterUpdateReceiver() {
        if (updateDownloadReceiver != null) {
            try { unregisterReceiver(updateDownloadReceiver); } catch (Exception ignored) {}
            updateDownloadReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the receiver does not outlive the activity.
        unregisterUpdateReceiver();
        super.onDestroy();
    }

    /**
     * From API 26 installing needs the per-app "install unknown apps" permission; without it the
     * user is sent to that settings page and the method returns without launching the installer.
     */
    private void promptInstall(Uri apkUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                Toast.makeText(this, getLangString("enable_unknown_sources"), Toast.LENGTH_LONG).show();
                Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                startActivity(permissionIntent);
                return;
            }
        }

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the package installer open the content URI that DownloadManager
        // returned.
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");

        try {
            startActivity(installIntent);
        } catch (Exception e) {
            Toast.makeText(this, "تعذر بدء التثبيت، يرجى فتح الملف يدوياً من مجلد التنزيلات", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When is_maintenance is true a blocking dialog is shown, using the database message or the
     * localized default when it is missing or empty.
     */
    private void checkAppMaintenanceStatus() {
        FirebaseDatabase.getInstance().getReference("app_status").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Boolean isMaintenance = snapshot.child("is_maintenance").getValue(Boolean.class);
                    String maintenanceMessage = snapshot.child("message").getValue(String.class);

                    if (isMaintenance != null && isMaintenance) {
                        if (maintenanceMessage == null || maintenanceMessage.isEmpty()) {
                            maintenanceMessage = getLangString("sys_update_msg");
                        }
                        showMaintenanceDialog(maintenanceMessage);
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {}
        });
    }

    /**
     * Hides the WebView and the spinner and shows a non-cancellable dialog whose only button ends
     * the process, so the app cannot be used while this is up.
     */
    private void showMaintenanceDialog(String message) {
        if (myWebView != null) {
            myWebView.setVisibility(View.GONE);
        }
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(60, 60, 60, 60);
        mainLayout.setGravity(android.view.Gravity.CENTER);

        TextView emojiTextView = new TextView(this);
        emojiTextView.setText("⚙️");
        emojiTextView.setTextSize(50);
        emojiTextView.setGravity(android.view.Gravity.CENTER);
        mainLayout.addView(emojiTextView);

        TextView titleTextView = new TextView(this);
        titleTextView.setText(getLangString("sys_update_title"));
        titleTextView.setTextSize(22);
        titleTextView.setTypeface(null, android.graphics.Typeface.BOLD);
        titleTextView.setTextColor(android.graphics.Color.parseColor("#333333"));
        titleTextView.setGravity(android.view.Gravity.CENTER);
        titleTextView.setPadding(0, 30, 0, 20);
        mainLayout.addView(titleTextView);

        TextView messageTextView = new TextView(this);
        messageTextView.setText(message);
        messageTextView.setTextSize(16);
        messageTextView.setTextColor(android.graphics.Color.parseColor("#666666"));
        messageTextView.setGravity(android.view.Gravity.CENTER);
        messageTextView.setPadding(0, 0, 0, 50);
        mainLayout.addView(messageTextView);

        Button exitButton = new Button(this);
        exitButton.setText(getLangString("btn_exit"));
        exitButton.setTextColor(android.graphics.Color.WHITE);
        exitButton.setTextSize(16);
        exitButton.setTypeface(null, android.graphics.Typeface.BOLD);

        GradientDrawable btnShape = new GradientDrawable();
        btnShape.setColor(android.graphics.Color.parseColor("#E53935"));
        btnShape.setCornerRadius(20);
        exitButton.setBackground(btnShape);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(0, 20, 0, 0);
        exitButton.setLayoutParams(btnParams);

        mainLayout.addView(exitButton);

        builder.setView(mainLayout);
        builder.setCancelable(false);

        AlertDialog customDialog = builder.create();

        exitButton.setOnClickListener(v -> {
            finishAffinity();
            System.exit(0);
        });

        if (customDialog.getWindow() != null) {
            customDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            GradientDrawable bgShape = new GradientDrawable();
            bgShape.setColor(android.graphics.Color.WHITE);
            bgShape.setCornerRadius(40);
            mainLayout.setBackground(bgShape);
        }

        customDialog.show();
    }

    /**
     * A failed request returns early and leaves any previously stored token in place; getFcmToken
     * in the bridge reads whatever was saved here.
     */
    private void fetchAndSaveFCMToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    String token = task.getResult();
                    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    prefs.edit().putString("fcm_token", token).apply();
                });
    }

    /**
     * Prints the WebView's current content; it is reached through performPrint, which posts it to
     * the UI thread that WebView calls require.
     */
    private void printWebViewDocument() {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        if (printManager != null) {
            String jobName = getString(R.string.app_name) + " Document";
            printManager.print(jobName, myWebView.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
        } else {
            Toast.makeText(this, getLangString("print_not_avail"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the timer on pause means a full interval must pass in the foreground before the
        // next ad; the flush writes cookies to storage in case the process is killed.
        stopAdTimer();
        CookieManager.getInstance().flush();
    }

    /**
     * Reports only that the active network is connected, not that the site or the database can be
     * reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }

    /**
     * Used by fetchServerConfigurations when offline with no cached domain. Retry reruns that
     * method, which can show this dialog again; Exit finishes only this activity, unlike the
     * strict dialog.
     */
    private void showNoInternetDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getLangString("no_internet_title"))
                .setMessage(getLangString("no_internet_msg"))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getLangString("btn_retry"), (dialog, which) -> {
                    fetchServerConfigurations();
                })
                .setNegativeButton(getLangString("btn_exit"), (dialog, which) -> {
                    finish();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Downloads follow three paths: data: URLs are decoded on a worker thread and written to
     * Downloads/<folder>; blob: URLs go to an external app; anything else is queued with
     * DownloadManager. The folder name is localized when the download is triggered, so an English
     * page saves into "Invoices".
     */
    private void setupDownloadListener() {
        myWebView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {

            String folderName = getLangString("folder_name");

            // Inline base64 images are decoded and saved locally
            if (url.startsWith("data:")) {
                new Thread(() -> {
                    try {
                        // "data:image/jpeg;base64,<payload>" splits into the header
                        // "data:image/jpeg;base64" and the payload; a URL without a comma returns
                        // without any message.
                        String[] header = url.split(",");
                        if (header.length < 2) return;

                        String base64Data = header[1];
                        // PNG is the default unless the header names JPEG or WebP. The payload is
                        // assumed to be base64; a payload that is not throws from Base64.decode
                        // and is reported by the failure toast below.
                        String extension = ".png";
                        String mime = "image/png";

                        if (header[0].contains("image/jpeg")) {
                            extension = ".jpg";
                            mime = "image/jpeg";
                        } else if (header[0].contains("image/webp")) {
                            extension = ".webp";
                            mime = "image/webp";
                        }

                        byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
                        // Names take the form <folder>_Cap_<millis><ext>, such as
                        // Invoices_Cap_1234.jpg, so repeated saves do not collide.
                        String filename = folderName + "_Cap_" + System.currentTimeMillis() + extension;

                        // From API 29 the file goes through MediaStore into Downloads/<folder> by
                        // relative path; older versions write to the public directory directly and
                        // then broadcast a media scan so other apps can see the file.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                            String pathString = Environment.DIRECTORY_DOWNLOADS + "/" + folderName;
                            values.put(MediaStore.MediaColumns.RELATIVE_PATH, pathString);

                            ContentResolver resolver = getContentResolver();
                            Uri imageUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

                            if (imageUri != null) {
                                try (OutputStream fos = resolver.openOutputStream(imageUri)) {
                                    if (fos != null) {
                                        fos.write(decodedBytes);
                                        fos.flush();
                                    }
                                }
                            }
                        } else {
                            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            File specificDir = new File(downloadsDir, folderName);
                            if (!specificDir.exists()) {
                                specificDir.mkdirs();
                            }
                            File imageFile = new File(specificDir, filename);
                            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                                fos.write(decodedBytes);
                                fos.flush();
                            }

                            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            scanIntent.setData(Uri.fromFile(imageFile));
                            sendBroadcast(scanIntent);
                        }

                        // Toasts are posted to the UI thread because this code runs on the worker
                        // thread.
                        runOnUiThread(() -> {
                            Toast.makeText(MainActivity.this, getLangString("screen_saved") + folderName, Toast.LENGTH_LONG).show();
                        });

                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            Toast.makeText(MainActivity.this, getLangString("screen_fail") + e.getMessage(), Toast.LENGTH_SHORT).show();
                        });
                    }
                }).start();
                return;
            }

            // Blob URLs exist only inside the page, so they are handed to an external app.
            if (url.startsWith("blob:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, getLangString("ext_browser"), Toast.LENGTH_SHORT).show();
                }
                return;
            }

            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // Copying the WebView's cookies and user agent into the request lets
                // DownloadManager fetch files that need the user's session.
                String cookies = CookieManager.getInstance().getCookie(url);               request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);request.setMimeType(mimeType);
                // The file name is derived from Content-Disposition, the URL and the MIME type,
                // and also used as the notification title.
                String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);request.setTitle(filename);
                String finalPath = folderName + "/" + filename;request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, finalPath);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                // Only enqueueing runs on a worker thread; the result toast is posted back to the
                // UI thread.
                new Thread(() -> {
                    try {
                        DownloadManager dl = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        if (dl != null) {
                            dl.enqueue(request);
                            runOnUiThread(() ->
                                    Toast.makeText(MainActivity.this, getLangString("dl_started") + folderName, Toast.LENGTH_LONG).show()
                            );
                        }
                    } catch (Exception e) {
                        runOnUiThread(() -> Toast.makeText(MainActivity.this, getLangString("screen_fail") + e.getMessage(), Toast.LENGTH_SHORT).show());
                    }
                }).start();
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, getLangString("screen_fail") + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void checkAndShowWelcomeMessage() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The flag defaults to true, so only a fresh install shows the welcome dialog.
        boolean isFirstTime = prefs.getBoolean("is_first_time", true);

        if (isFirstTime) {
            new AlertDialog.Builder(this)
                    .setTitle(getLangString("welcome_title"))
                    .setMessage(getLangString("welcome_msg"))
                    .setPositiveButton(getLangString("btn_cont_welcome"), (dialog, which) -> dialog.dismiss())
                    .setCancelable(false)
                    .show();
            // The flag is cleared right after show(), so the welcome does not return even if the
            // app is closed before the button is tapped.
            prefs.edit().putBoolean("is_first_time", false).apply();
        }
    }

    /**
     * Must run after setContentView: the spinner is added last to the content FrameLayout, centred
     * and drawn above the layout. If the root is not a FrameLayout the spinner is never attached,
     * but the field is still set, so visibility calls on it still work.
     */
    private void setupLoadingProgressBar() {
        loadingProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.CENTER;
        loadingProgress.setLayoutParams(params);
        loadingProgress.setVisibility(View.GONE);

        View rootView = findViewById(android.R.id.content);
        if (rootView instanceof FrameLayout) {
            ((FrameLayout) rootView).addView(loadingProgress);
        }
    }
}
