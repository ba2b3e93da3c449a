/*
 * Drives MainActivity's bridge methods one by one and checks what each leaves behind: returned
 * device and version values, started activities, toasts, the call-log dialog and the JavaScript
 * run in the WebView. The call-log picker is tried without permission, with permission but no
 * provider, and with CallLogProvider registered. Google sign-in is tried without a client id, with
 * a successful result and with a failed one.
 */
package net.valnovo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.widget.ListView;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The page's native bridge "SUNSHOPGROUB", reached through the WebView as the page reaches it. */
public class BridgeTest extends AppTestSupport {

    /** The phone's call log, as the system's provider answers it: 31 calls, and no LIMIT in the sort order. */
    public static class CallLogProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Rejecting LIMIT makes the app shorten the list itself instead of asking the provider
            // for fewer rows.
            if (sortOrder != null && sortOrder.toLowerCase().contains("limit")) throw new IllegalArgumentException("Invalid token limit");
            MatrixCursor cursor = new MatrixCursor(new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME});
            cursor.addRow(new Object[]{"5321234567", String.valueOf(CallLog.Calls.MISSED_TYPE), null});
            cursor.addRow(new Object[]{"5559876543", String.valueOf(CallLog.Calls.INCOMING_TYPE), "Ali"});
            // Two rows of their own plus 29 outgoing ones make 31, one more than the picker shows.
            for (int i = 0; i < 29; i++) cursor.addRow(new Object[]{"55500000" + (10 + i), String.valueOf(CallLog.Calls.OUTGOING_TYPE), null});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void deviceAndScreenCalls() throws Exception {
        MainActivity activity = startMain(null).get();
        assertEquals(Build.MODEL, bridge(activity, "getDeviceModel"));
        assertEquals(Build.BRAND, bridge(activity, "getDeviceBrand"));
        assertEquals(Build.VERSION.RELEASE, bridge(activity, "getOsVersion"));
        assertEquals("1.0", bridge(activity, "getAppVersion"));

        // Empties the queue of started activities, so the next two reads see only what these
        // bridge calls start.
        shadowOf(activity).clearNextStartedActivities();
        bridge(activity, "openAppSettings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        bridge(activity, "openAdsPage");
        assertEquals(AdsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushTokenIsStoredAndHandedToThePage() throws Exception {
        MainActivity activity = startMain(null).get();
        String token = prefs().getString("fcm_token", "");
        // The token is already stored during start, before the page asks for it.
        assertTrue(!token.isEmpty());
        assertEquals(token, bridge(activity, "getFcmToken"));
    }

    @Test
    public void callLogPicker() throws Exception {
        MainActivity activity = startMain(null).get();
        bridge(activity, "showCallLogPicker");
        // Without READ_CALL_LOG there is only a toast and no dialog.
        assertEquals("صلاحية قراءة سجل المكالمات غير ممنوحة", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        bridge(activity, "showCallLogPicker");
        // With the permission granted but no provider for the authority, the query yields nothing
        // and the empty-log toast appears.
        assertEquals("سجل المكالمات فارغ", ShadowToast.getTextOfLatestToast());

        // Registers the provider under CallLog.AUTHORITY so the app's query reaches it.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        bridge(activity, "showCallLogPicker");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        // 31 rows go in and 30 items are shown, so the picker caps the list at 30.
        assertEquals(30, list.getAdapter().getCount());
        // Position 1 is the second row, so its number reaches the page through
        // processSelectedNumber.
        list.performItemClick(null, 1, 1);
        assertEquals("processSelectedNumber('5559876543')", shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void googleSignIn() throws Exception {
        // An empty tree leaves CLIENT_ID unset, so the first attempt only shows a toast and starts
        // nothing.
        useTree("{}");
        MainActivity activity = startMain(null).get();
        shadowOf(activity).clearNextStartedActivities();
        bridge(activity, "startGoogleLogin");
        idle();
        assertEquals("جاري إعداد تسجيل الدخول، يرجى المحاولة بعد قليل", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With a client id stored, the sign-in activity starts and carries the id as its client_id
        // extra.
        prefs().edit().putString("CLIENT_ID", "client-1").apply();
        bridge(activity, "startGoogleLogin");
        idle();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.getAction());
        assertEquals("client-1", signIn.getStringExtra("client_id"));

        // A result carrying id_token and email goes to the page through handleGoogleLogin,
        // followed by a success toast.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("id_token", "tok").putExtra("email", "me@example.com"));
        assertEquals("javascript:handleGoogleLogin('tok', 'me@example.com');", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        assertEquals("تم تسجيل الدخول بنجاح", ShadowToast.getTextOfLatestToast());

        bridge(activity, "startGoogleLogin");
        idle();
        signIn = shadowOf(activity).getNextStartedActivity();
        // A result with only a status code counts as a failure, and the code ends the toast text.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("status_code", 12501));
        assertEquals("فشل تسجيل الدخول: 12501", ShadowToast.getTextOfLatestToast());
    }
}
