/*
 * Shows a payment page in a WebView and treats navigation to any URL containing "/onepayok" as
 * completion. On that redirect the page is hidden, account info is refreshed on a worker thread,
 * and the new balance is compared with the one captured in onCreate. A changed balance shows the
 * success panel; an unchanged one closes the screen. The static listener hears the refreshed
 * balance when the user leaves from the success panel.
 */
package com.sytarix.komo;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytarix.model.SessionInfo;

import java.util.Locale;

public class PayWebViewActivity extends BaseActivity {

    ImageView btnBack;
    TextView txtViewDetailTitle;
    WebView mainWebView;
    String mainUrl;
    LinearLayout layoutSuccess;
    TextView txtBalance;
    Button btnClose;
    /**
     * Baseline balance taken once in onCreate; the only value the post-payment balance is compared
     * against.
     */
    Double currentBalance;

    /**
     * Receives the balance that SessionInfo holds at the moment the user leaves the success panel.
     */
    public interface IOnePaySuccessPayment {
        void onOnePaySuccess(double balance);
    }

    /**
     * Read only when a button is tapped; null means nobody is notified, and the value stays until
     * it is replaced.
     */
    private static IOnePaySuccessPayment onePaySuccessPayment;
    public static void setOnOnePaySuccess(IOnePaySuccessPayment onePaySuccess) {
        onePaySuccessPayment = onePaySuccess;
    }
    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // SessionInfo.accountInfo must already be set when this screen starts, because it is read
        // here and again after payment.
        currentBalance = SessionInfo.accountInfo.getBalanceNumber();
        super.onCreate(savedInstanceState);

        // Set default locale for layout
        setDefaultLocale();

        setContentView(R.layout.layout_recharge_onepay);

        // Built and loaded once, so returning to the screen keeps the page or the success view.
        initControl();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The result is not acted on here, so a locale change does not rebuild the screen.
        KOMOApplication.localConfigurationChanged(getLocalClassName());
    }

    private void initControl() {
        // Set default locale for layout
        setDefaultLocale();

        // Set content view
        setContentView(R.layout.layout_recharge_onepay);

        // Show loading animation
        showSpinner();

        // Get main url
        mainUrl = getIntent().getExtras().getString("url");

        // Get controls
        btnBack = (ImageView)findViewById(R.id.btnBack);
        txtViewDetailTitle = (TextView)findViewById(R.id.txtViewDetailTitle);
        txtBalance = (TextView)findViewById(R.id.txtBalance);
        layoutSuccess = (LinearLayout)findViewById(R.id.layoutSuccess);
        btnClose = (Button)findViewById(R.id.btnClose);
        txtViewDetailTitle.setText(getResources().getString(R.string.recharge_popup_title_text));
        // Set button handle
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back notifies only while the success panel is visible, so leaving mid-payment
                // reports nothing.
                if(layoutSuccess.getVisibility() == View.VISIBLE) {
                    if(onePaySuccessPayment != null) {
                        onePaySuccessPayment.onOnePaySuccess(SessionInfo.accountInfo.getBalanceNumber());
                    }
                }
                // Close current activity
                finish();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close always notifies before finishing.
                if(onePaySuccessPayment != null) {
                    onePaySuccessPayment.onOnePaySuccess(SessionInfo.accountInfo.getBalanceNumber());
                }

                // Close current activity
                finish();
            }
        });

        // Get WebView
        mainWebView = (WebView) findViewById(R.id.mainWebView);
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Set WebChrome
        setWebChrome(mainWebView);

        // Start load web
        if(!TextUtils.isEmpty(mainUrl)) {
            // A missing or empty "url" extra skips loading and shows the success panel with the
            // current balance. The intent's extras bundle itself must not be null.
            mainWebView.loadUrl(mainUrl);
        } else {
            dismissSpinner();

            mainWebView.setVisibility(View.GONE);
            layoutSuccess.setVisibility(View.VISIBLE);
            txtBalance.setText(SessionInfo.accountInfo.getBalance());
        }
    }

    // Set web chrome
    private void setWebChrome(WebView mainWebView) {
        // Turns on JavaScript, DOM storage, databases, app cache and file and content access for
        // the payment page, then installs the client that watches navigation.
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.getSettings().setAllowContentAccess(true);
        mainWebView.getSettings().setAllowFileAccess(true);
        mainWebView.getSettings().setAppCacheEnabled(true);
        mainWebView.getSettings().setDatabaseEnabled(true);
        mainWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mainWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner shown in initControl stays up until a page finishes loading.
                dismissSpinner();
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // Detect the payment success redirect
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The test is a substring match on the whole URL.
                if (url.contains("/onepayok")) {
                    // Hide WebView and start thread to verify account
                    PayWebViewActivity.this.mainWebView.setVisibility(View.GONE);
                    showSpinner();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: a balance of 50000 before and 150000 after shows the
                            // success panel. 50000 after closes the screen without notifying the
                            // listener.
                            SessionInfo.restriveAccountInfo();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissSpinner();
                                    // If balance has no change, finish this screen, else show balance successfully

                                    if ( currentBalance != SessionInfo.accountInfo.getBalanceNumber()) {
                                        // Need show success
                                        layoutSuccess.setVisibility(View.VISIBLE);
                                        txtBalance.setText(SessionInfo.accountInfo.getBalance());

                                    } else {
                                        finish();
                                    }
                                }
                            });
                        }
                    }).start();
                }

                // Returning false lets the WebView load every URL itself, the success redirect
                // included, behind the hidden view.
                return false;
            }
        });
    }

    // Set locale
    @SuppressWarnings("deprecation")
    public void setDefaultLocale() {
        // Locale chosen for the app
        Locale newLocale = KOMOApplication.getLocale(getActivity().getApplicationContext());
        // Getting the resources of the device
        Resources resources = getActivity().getResources();
        Configuration configuration = resources.getConfiguration();

        // Validate the difference of locals
        if (!configuration.locale.equals(newLocale)) {
            Locale.setDefault(newLocale);
            configuration.setLocale(newLocale);
            // Update configuration
            resources.updateConfiguration(configuration, null);
        }
    }
}
