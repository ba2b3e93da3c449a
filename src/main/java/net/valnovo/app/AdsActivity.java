package net.valnovo.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdsActivity extends AppCompatActivity {

    private InterstitialAd mInterstitialAd;
    private ProgressBar loadingAdsProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView so nothing is drawn when ads are suppressed.
        if (!AdStatusManager.shouldShowAds(this)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_ads); // استدعاء تصميم الصفحة

        // ربط مؤشر التحميل
        loadingAdsProgress = findViewById(R.id.loading_ads_progress);

        // نستخدم الأسلوب الحديث للتحكم في زر الرجوع
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Back is swallowed, so the activity closes only through load failure, dismissal or a
            // failed show.
            @Override
            public void handleOnBackPressed() {
                // نمنع المستخدم من إغلاق الصفحة بزر الرجوع لكي لا يتخطى الإعلان
                Toast.makeText(AdsActivity.this, "يرجى الانتظار حتى يظهر الإعلان", Toast.LENGTH_SHORT).show();
            }
        });

        // تهيئة حزمة جوجل أدموب
        MobileAds.initialize(this, initializationStatus -> {});

        // البدء بجلب الإعلان
        loadInterstitialAd();
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // 1. جلب معرّف الإعلان (الإنترستيتيال) من الإعدادات المحفوظة
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        // يعطي معرف جوجل التجريبي في حالة عدم حفظ قيمة
        String interstitialAdUnitId = prefs.getString("interstitial_ad_id", "ca-app-pub-3940256099942544/1033173712");

        InterstitialAd.load(this, interstitialAdUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;

                        // إخفاء مؤشر التحميل بعد اكتمال التحميل
                        loadingAdsProgress.setVisibility(View.GONE);

                        showInterstitialAd();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A failed load closes the activity at once, so the user is never left on
                        // the loading screen.
                        mInterstitialAd = null;

                        // إخفاء مؤشر التحميل في حالة الفشل
                        loadingAdsProgress.setVisibility(View.GONE);

                        finish();
                    }
                });
    }

    private void showInterstitialAd() {
        if (mInterstitialAd != null) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // The ad is cleared because an interstitial is shown only once.
                    mInterstitialAd = null;
                    finish(); // إغلاق الصفحة عند انتهاء الإعلان
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    mInterstitialAd = null;
                    finish(); // إغلاق الصفحة عند الفشل في العرض
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // الإعلان يُعرض الآن
                }
            });

            // إظهار الإعلان فوق الشاشة الحالية
            mInterstitialAd.show(AdsActivity.this);
        } else {
            // في حالة عدم توفر الإعلان، لا نريد بقاء الصفحة مفتوحة، نغلقها فوراً
            finish();
        }
    }
}
