/*
 * Watches posted notifications for incoming calls from two messaging packages, takes the caller's
 * number from the notification title and, for numbers not in the device contacts, shows a floating
 * caller bubble filled from a server lookup. onNotificationPosted filters by a user preference,
 * the package, the call category and call wording. processWhatsAppCall then normalises the number,
 * drops repeats within ten seconds using static fields shared by all instances, and checks
 * contacts. fetchDataFromApiAndShowBubble starts the bubble service with placeholder text, then on
 * a network executor calls fetchCallerData, writes the result to the local call log and starts the
 * bubble service again with the final data.
 */
package net.valnovo.app;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class WhatsAppCallListener extends NotificationListenerService {

    private static final String TAG = "WhatsAppListener";
    private static final String PREFS_NAME = "AppPrefs";

    // متغيرات لنظام التأخير وفلترة التكرار (Debounce)
    private static String lastProcessedNumber = "";
    /**
     * Static, so the repeat filter spans service instances; only the single most recent number is
     * remembered, not a history.
     */
    private static long lastProcessedTime = 0;
    private static final long DEBOUNCE_TIME_MS = 10000; // 10 ثوانٍ تأخير

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The toggle is read on every notification, so switching it takes effect from the next
        // posted notification without restarting the listener.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // التحقق مما إذا كان المستخدم قد فعل الخدمة
        boolean isEnabled = prefs.getBoolean("whatsapp_caller_id_enabled", false);
        if (!isEnabled) return;

        String packageName = sbn.getPackageName();
        if (!"com.whatsapp".equals(packageName) && !"com.whatsapp.w4b".equals(packageName)) {
            return;
        }

        // This value is sent to the server as call_type and also picks the label suffix shown in
        // the bubble.
        String callType = "com.whatsapp.w4b".equals(packageName) ? 
                "whatsapp_business" : "whatsapp_regular";

        Notification notification = sbn.getNotification();
        if (notification == null || notification.extras == null) return;
        // Only call notifications: chat messages and missed-call notices carry other categories.
        if (!Notification.CATEGORY_CALL.equals(notification.category)) return;

        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        
        if (title == null || text == null) return;
        
        // The title is passed on as the raw number; a title holding a contact name with no digits
        // becomes an empty digit string and fails the length check later.
        String extractedTitleOrNumber = title.toString();
        String extractedText = text.toString().toLowerCase();

        // تحليل نص الإشعار للتأكد أنه إشعار مكالمة واردة
        boolean isIncomingCall = extractedText.contains("incoming") || 
                                 extractedText.contains("واردة") || 
                                 extractedText.contains("call") || 
                                 extractedText.contains("مكالمة") ||
                                 extractedText.contains("arama");
        
        // The wording test runs on lowercased text and includes the broad word "call", so after
        // the category check it rejects little.
        if (isIncomingCall) {
            Log.d(TAG, "تم رصد مكالمة واتساب محتملة من: " + extractedTitleOrNumber);
            processWhatsAppCall(extractedTitleOrNumber, callType);
        }
    }

    private void processWhatsAppCall(String detectedData, String callType) {
        // Example: a title of "+90 532 123 45 67" keeps only digits, giving "905321234567"; the
        // "90" branch strips it to "5321234567", which passes the check below.
        String cleanNumber = detectedData.replaceAll("[^0-9]", "");
        // تنظيف صيغة الرقم
        if (cleanNumber.startsWith("0090")) {
            cleanNumber = cleanNumber.substring(4);
        } else if (cleanNumber.startsWith("90")) {
            cleanNumber = cleanNumber.substring(2);
        } else if (cleanNumber.startsWith("0")) {
            cleanNumber = cleanNumber.substring(1);
        }

        // يجب أن يكون الرقم 10 خانات تبدأ بـ 5
        if (cleanNumber.length() != 10 || !cleanNumber.startsWith("5")) {
            Log.d(TAG, "تم تجاهل الإشعار: لا يطابق شروط الرقم -> " + detectedData);
            return;
        }

        // ================== بداية منطق التأخير (Debounce Logic) ==================
        long currentTime = System.currentTimeMillis();
        // Example: the same number at t=0 ms is processed; at t=4000 ms the gap 4000 < 10000 skips
        // it without updating the time; at t=12000 ms it is processed again. A different number
        // always passes and replaces the stored one.
        if (cleanNumber.equals(lastProcessedNumber) && (currentTime - lastProcessedTime < DEBOUNCE_TIME_MS)) {
            // نفس الرقم وصل خلال آخر 10 ثواني -> تجاهل الإشعار
            return;
        }
        
        // تحديث بيانات آخر رقم تمت معالجته
        lastProcessedNumber = cleanNumber;
        // The repeat state is recorded before the contact check, so repeated notifications for
        // saved contacts are also suppressed for ten seconds.
        lastProcessedTime = currentTime;
        // ================== نهاية منطق التأخير ==================

        // فحص وجود الرقم في جهات الاتصال
        if (!contactExists(this, cleanNumber)) {
            Log.d(TAG, "رقم صالح وغير مسجل! جاري إرساله للسيرفر: " + cleanNumber);
            fetchDataFromApiAndShowBubble(cleanNumber, callType);
        } else {
            Log.d(TAG, "الرقم مسجل مسبقاً في جهات الاتصال، سيتم تجاهله.");
        }
    }

    /**
     * Returns false when the cursor is null or the query throws, so a failed lookup is treated as
     * an unknown number and goes on to the server request.
     */
    private boolean contactExists(Context context, String number) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = { ContactsContract.PhoneLookup._ID };
        try (Cursor cursor = context.getContentResolver().query(lookupUri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return true;
        } catch (Exception e) {
            Log.e(TAG, "خطأ أثناء فحص جهات الاتصال", e);
        }
        return false;
    }

    private void fetchDataFromApiAndShowBubble(String callerNumber, String callType) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        // Neither the placeholder nor the final bubble is started without overlay permission, and
        // no network request is made.
        if (!Settings.canDrawOverlays(this)) {
            Log.e(TAG, "صلاحية النافذة العائمة غير متوفرة.");
            return;
        }

        String typeSuffixTag = callType.equals("whatsapp_business") ? 
                " (مكالمة واتساب للأعمال)" : " (مكالمة واتساب)";

        // إظهار الفقاعة فوراً أثناء الانتظار
        try {
            // The placeholder appears at once; if any later step stops early, this text is what
            // stays on screen.
            JSONObject dummyJson = new JSONObject();
            dummyJson.put("name", "جاري البحث عن الاسم...");
            dummyJson.put("language", "-");
            dummyJson.put("notes", "يرجى الانتظار..." + typeSuffixTag);
            
            Intent intent = new Intent(this, FloatingBubbleService.class);
            intent.putExtra("caller_data", dummyJson.toString());
            intent.putExtra("caller_number", callerNumber);
            // From Android O onward the bubble service is started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
            else startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "خطأ أثناء إطلاق النافذة الفورية للواتساب", e);
        }

        // تشغيل جلب البيانات في الخلفية
        AppExecutors.getNetworkExecutor().execute(() -> {
            try {
                // Credentials are read inside the background task, so values saved after the
                // placeholder was shown are still used.
                String userId = prefs.getString("api_user_id", "");
                String sessionId = prefs.getString("api_session_id", "");
                if (userId.isEmpty() || sessionId.isEmpty()) {
                    Log.e(TAG, "بيانات الدخول غير متوفرة، تم إيقاف الطلب.");
                    return;
                }

                String responseStr = fetchCallerData(this, callerNumber, userId, sessionId, callType);
                // A null result means a connection error or a non-200 response; the placeholder
                // bubble is left as is.
                if (responseStr == null || responseStr.isEmpty()) {
                    return;
                }

                JSONObject json = new JSONObject(responseStr);
                String status = json.optString("status");
                // تجاهل أي حالة غير النجاح أو عدم وجود بيانات
                if (!"success".equals(status) && !"not_found".equals(status)) {
                    return;
                }
                
                String finalName = "غير معروف";
                String finalLanguage = "-";
                String finalNotes = "لا يوجد بيانات لهذا الرقم" + typeSuffixTag;

                // For "not_found" the defaults above are used, so the number is still logged and
                // the bubble says no data exists.
                if ("success".equals(status)) {
                    finalName = json.optString("name", "غير معروف");
                    finalLanguage = json.optString("language", "غير محدد");
                    finalNotes = json.optString("notes", "") + typeSuffixTag;
                }

                // A database failure is only logged, so the bubble is still updated with the
                // server data.
                try {
                    CallLogDatabaseHelper dbHelper = new CallLogDatabaseHelper(this);
                    try {
                        dbHelper.insertLog(callerNumber, finalName, finalLanguage, finalNotes);
                    } finally {
                        dbHelper.close();
                    }
                } catch (Exception dbe) {
                    Log.e(TAG, "خطأ أثناء حفظ السجل في قاعدة البيانات", dbe);
                }

                JSONObject finalJson = new JSONObject();
                finalJson.put("name", finalName);
                finalJson.put("language", finalLanguage);
                finalJson.put("notes", finalNotes);

                // Starting the same service again with the same number delivers the final data
                // after the placeholder.
                Intent updateIntent = new Intent(this, FloatingBubbleService.class);
                updateIntent.putExtra("caller_data", finalJson.toString());
                updateIntent.putExtra("caller_number", callerNumber);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(updateIntent);
                else startService(updateIntent);

            } catch (Exception e) {
                Log.e(TAG, "خطأ أثناء معالجة استجابة السيرفر", e);
            }
        });
    }

    /**
     * Posts the number, credentials and call type as a form to the saved server and returns the
     * response body on HTTP 200, or null on any other status or any exception.
     */
    private String fetchCallerData(Context context, String phoneNumber, String userId, String sessionId, String callType) {
        HttpURLConnection conn = null;
        
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String savedDomain = prefs.getString("saved_domain", "https://api.example/");
            if (!savedDomain.endsWith("/")) savedDomain += "/";
            
            String apiUrl = savedDomain + "api/get_data.php";
            URL url = new URL(apiUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // With 4-second connect and read limits, a slow server leaves the placeholder bubble
            // showing when the request fails.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setRequestProperty("Connection", "close");
            
            // Every value is URL-encoded so characters such as '&' or '=' in the session id cannot
            // split the form fields.
            String postData = "phone=" + Uri.encode(phoneNumber) 
                + "&user_id=" + Uri.encode(userId)
                + "&session_id=" + Uri.encode(sessionId)
                + "&call_type=" + Uri.encode(callType);
                
            byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);
            // The length counts UTF-8 bytes, not characters, which matches the bytes written
            // below.
            conn.setRequestProperty("Content-Length", Integer.toString(postDataBytes.length));
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            
            try (OutputStream os = conn.getOutputStream()) { 
                os.write(postDataBytes); 
            }
            
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String line;
                    // Lines are joined without separators, which is enough for a JSON body but
                    // drops any line breaks in it.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    return response.toString();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "خطأ في الاتصال بقاعدة البيانات الخارجية", e);
        } finally {
            // Runs after the return inside the try as well, so the connection is released on
            // success, failure and non-200 responses.
            if (conn != null) conn.disconnect();
        }
        return null;
    }
}
