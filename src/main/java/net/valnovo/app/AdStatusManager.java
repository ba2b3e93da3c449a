package net.valnovo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdStatusManager {

    private static final String PREF_NAME = "AppPrefs";
    private static final String KEY_USER_ID = "api_user_id";
    private static final String KEY_SESSION_ID = "api_session_id";
    private static final String KEY_DOMAIN = "saved_domain";
    private static final String KEY_ADS_VALUE = "ads_value";

    /**
     * هذه الدالة تُستخدم داخل الأنشطة لتقرر هل تعرض الإعلان أم لا.
     * تعمل بناءً على "الذاكرة المؤقتة" (القيمة المحفوظة في الجهاز) لكي تكون سريعة جداً.
     */
    public static boolean shouldShowAds(Context context) {
        // Read on the calling thread from the stored value only, so the answer can lag behind the
        // server until syncAdsValueWithServer has stored a newer one.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        String userId = prefs.getString(KEY_USER_ID, "");
        String sessionId = prefs.getString(KEY_SESSION_ID, "");

        // 1. إذا لم يكن المستخدم مسجلاً، نعرض الإعلان
        if (userId.isEmpty() || sessionId.isEmpty()) {
            return true;
        }

        // 2. نقرأ القيمة المحفوظة كرقم صحيح (Integer)
        int adsValue = prefs.getInt(KEY_ADS_VALUE, 0);

        // 3. قاعدة اتخاذ القرار:
        // نعرض الإعلان ما لم تكن القيمة تساوي 1 أو 2 أو 3
        return !(adsValue == 1 || adsValue == 2 || adsValue == 3);
    }

    /**
     * تقوم بالتحقق من السيرفر في الخلفية وتحديث القيمة الرقمية.
     */
    public static void syncAdsValueWithServer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        String userId = prefs.getString(KEY_USER_ID, "");
        String sessionId = prefs.getString(KEY_SESSION_ID, "");
        String domain = prefs.getString(KEY_DOMAIN, "");

        // إذا لم يكن مسجلاً، لا داعي لإرسال طلبات للسيرفر
        if (userId.isEmpty() || sessionId.isEmpty() || domain.isEmpty()) {
            return;
        }

        String baseUrl = domain.endsWith("/") ? domain : domain + "/";
        String apiUrl = baseUrl + "api/get_ads_value.php";

        // البدء في عملية شبكة خلفية لكي لا يتوقف التطبيق
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(apiUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");

                // إرسال بيانات الجلسة كملفات تعريف الارتباط
                connection.setRequestProperty("Cookie", "user_id=" + userId + "; session_id=" + sessionId);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    // Only the first line of the body is used; an empty or non-numeric line leaves
                    // the stored value unchanged.
                    String response = in.readLine();
                    in.close();

                    // التأكد من أن السيرفر أرجع رقماً صحيحاً قبل محاولة حفظه
                    if (response != null && !response.trim().isEmpty()) {
                        try {
                            int newAdsValue = Integer.parseInt(response.trim());

                            int currentAdsValue = prefs.getInt(KEY_ADS_VALUE, 0);

                            // نقوم بالحفظ فقط إذا كانت القيمة الجديدة تختلف عن القديمة
                            if (newAdsValue != currentAdsValue) {
                                prefs.edit().putInt(KEY_ADS_VALUE, newAdsValue).apply();
                                Log.d("AdsControl", "تم تحديث القيمة في الذاكرة إلى: " + newAdsValue);
                            }
                        } catch (NumberFormatException e) {
                            // تجاهل الردود غير الرقمية
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
        }).start();
    }
}
