/*
 * Handles phone-state broadcasts to show caller details for unknown incoming numbers. When caller
 * ID is enabled, it acts on a ringing call from a number with at least ten digits that is not a
 * saved contact. It first starts a floating bubble showing placeholder text. Then, on the shared
 * three-thread network executor, it posts the number, user id and session id to the saved domain's
 * lookup endpoint. A "success" or "not_found" reply is written to the local log and sent to the
 * same bubble service with the final values. goAsync and a ten-second partial wake lock keep the
 * work alive until the task's finally block releases both.
 */
package net.valnovo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class CallReceiver extends BroadcastReceiver {
    private static final String TAG = "CallReceiver";
    private static final String PREFS_NAME = "AppPrefs";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The flag defaults to false, so nothing is done until it has been saved as true.
        boolean isCallerIdEnabled = prefs.getBoolean("caller_id_enabled", false);

        // 1. التحقق من تفعيل الميزة ومن وجود تغيير في الحالة الهاتفية
        if (isCallerIdEnabled && TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            // Only the ringing state does work; off-hook, idle and other actions fall through
            // untouched.
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);


                // Only digits count toward the floor: "+1 (555) 123-4567" keeps 11 digits and
                // passes, while "12345" keeps 5 and is ignored.
                if (phoneNumber == null || phoneNumber.trim().isEmpty() || phoneNumber.replaceAll("[^0-9]","").length() < 10) {
                    return; // إلغاء البداية في صمت
                }

                // 2. شرط التحقق من الأرقام المحفوظة بجهة الاتصال
                if (isNumberInContacts(context, phoneNumber)) return;

                // 3. فحص صلاحية الطبقة العائمة
                if (!Settings.canDrawOverlays(context)) {
                    Log.e(TAG, "صلاحية النافذة العائمة غير متوفرة.");
                    return;
                }

                // 4. قفل إيقاظ مؤقت لإبقاء المعالج يعمل أثناء المعالجة في الخلفية
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SunApp::CallerIDWakeLock");
                // The timeout releases the lock by itself after 10 s even if the task is still
                // queued; finally checks isHeld because releasing an already expired lock would
                // throw.
                wakeLock.acquire(10000); // 10 ثوانٍ

                // From here on, every path must reach pendingResult.finish in the task's finally
                // block; a return inside the try still runs it.
                BroadcastReceiver.PendingResult pendingResult = goAsync();

                // 5. إظهار فقاعة عائمة مبدئية فوراً أثناء انتظار رد السيرفر
                try {
                    // The placeholder uses the same extras keys as the final intent, so the
                    // service receives both in one format.
                    JSONObject initialJson = new JSONObject();
                    initialJson.put("name", "جاري البحث عن الاسم...");
                    initialJson.put("language", "-");
                    initialJson.put("notes", "يرجى الانتظار...");

                    Intent forwardIntent = new Intent(context, FloatingBubbleService.class);
                    forwardIntent.putExtra("caller_data", initialJson.toString());
                    forwardIntent.putExtra("caller_number", phoneNumber);

                    // From Android O onward, a background start must use startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(forwardIntent);
                    } else {
                        context.startService(forwardIntent);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "خطأ أثناء إطلاق النافذة الفورية", e);
                }

                // This pool is shared and has three threads, so lookups can queue behind other
                // network tasks during a burst.
                AppExecutors.getNetworkExecutor().execute(() -> {
                    try {
                        String userId = prefs.getString("api_user_id", "");
                        String sessionId = prefs.getString("api_session_id", "");

                        // Without stored login ids, no request is sent and the placeholder bubble
                        // stays as shown.
                        if (userId.isEmpty() || sessionId.isEmpty()) {
                            Log.e(TAG, "بيانات الدخول غير متوفرة، تم إيقاف الطلب.");
                            return;
                        }

                        String jsonResponse = fetchCallerData(context, phoneNumber, userId, sessionId);
                        // A null result means a network error or a non-200 reply; in that case no
                        // log row is written and the bubble is not updated.
                        if (jsonResponse != null && !jsonResponse.isEmpty()) {
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            String status = jsonObject.optString("status");

                            // Any other status, or a missing one, which optString turns into "",
                            // is ignored the same way.
                            if ("success".equals(status) || "not_found".equals(status)) {
                                String clientName = "-";
                                String clientLanguage = "-";
                                String clientNotes = "لا يوجد بيانات لهذا الرقم";

                                if ("success".equals(status)) {
                                    clientName = jsonObject.optString("name", "غير معروف");
                                    clientLanguage = jsonObject.optString("language", "غير محدد");
                                    // On success, missing keys fall back to the defaults given
                                    // here; notes then becomes an empty string.
                                    clientNotes = jsonObject.optString("notes", "");
                                } else {
                                    // For not_found, language stays "-" and notes keep the no-data
                                    // text.
                                    clientName = "غير معروف";
                                }

                                // 1. الحفظ في قاعدة البيانات الداخلية (SQLite)
                                try (CallLogDatabaseHelper dbHelper = new CallLogDatabaseHelper(context)) {
                                    dbHelper.insertLog(phoneNumber, clientName, clientLanguage, clientNotes);
                                } catch (Exception e) {
                                    Log.e(TAG, "خطأ أثناء حفظ السجل في قاعدة البيانات", e);
                                }

                                // 2. إظهار الفقاعة العائمة بالبيانات النهائية
                                JSONObject combinedJson = new JSONObject();
                                combinedJson.put("name", clientName);
                                combinedJson.put("language", clientLanguage);
                                combinedJson.put("notes", clientNotes);

                                // A second start of the same service delivers the final data after
                                // the placeholder.
                                Intent forwardIntent = new Intent(context, FloatingBubbleService.class);
                                forwardIntent.putExtra("caller_data", combinedJson.toString());
                                forwardIntent.putExtra("caller_number", phoneNumber);

                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    context.startForegroundService(forwardIntent);
                                } else {
                                    context.startService(forwardIntent);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "خطأ أثناء معالجة استجابة السيرفر", e);
                    } finally {
                        if (wakeLock.isHeld()) wakeLock.release();
                        pendingResult.finish();
                    }
                });
            }
        }
    }

    /**
     * فحص جهات الاتصال لاستثناء الأرقام المحفوظة عليها.
     */
    private boolean isNumberInContacts(Context context, String phoneNumber) {
        // The number is URI-encoded into the lookup path, so a leading "+" survives; the contacts
        // provider does the number matching.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
        // Without contacts permission, the SecurityException is logged and the number counts as
        // unknown, so the lookup still goes ahead.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }
        } catch (SecurityException e) {
            Log.e(TAG, "خطأ أثناء فحص جهات الاتصال", e);
        }
        return false;
    }

    /**
     * Returns the whole response body with line breaks removed, or null on a non-200 status or any
     * exception.
     */
    private String fetchCallerData(Context context, String phone, String userId, String sessionId) {
        HttpURLConnection urlConnection = null;
        try {
            // 1. جلب الدومين المخصص للمشترك من الإعدادات
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The fallback domain is used only when no domain has been saved.
            String domain = prefs.getString("saved_domain", "https://data.example/");

            // 2. ضمان أن الرابط ينتهي بـ / لكي يتم بناء المسار بشكل صحيح
            String baseUrl = domain.endsWith("/") ? domain : domain + "/";
            String apiUrl = baseUrl + "api/get_data.php";

            URL url = new URL(apiUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(4000);  // مهلة الاتصال
            urlConnection.setReadTimeout(4000);     // مهلة القراءة
            urlConnection.setRequestProperty("Connection", "close");

            // ترميز المعاملات لضمان سلامة تنسيق البيانات
            String postParams = "phone=" + Uri.encode(phone)
                    + "&user_id=" + Uri.encode(userId)
                    + "&session_id=" + Uri.encode(sessionId)
                    + "&call_type=phone";

            // Content-Length counts UTF-8 bytes rather than characters; the values are already
            // percent-encoded, so the two counts match.
            byte[] postData = postParams.getBytes(StandardCharsets.UTF_8);
            urlConnection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // The body is written and its stream closed before getResponseCode, which then sends
            // the request and waits for the reply.
            try (OutputStream os = urlConnection.getOutputStream()) {
                os.write(postData);
            }

            // استقبال الاستجابة
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine strips line breaks, so a multi-line JSON reply arrives joined into
                    // one string.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    return response.toString();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "خطأ في الاتصال بقاعدة البيانات الخارجية", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Reached after a non-200 status or a caught exception; the disconnect in finally has
        // already run.
        return null;
    }
}
