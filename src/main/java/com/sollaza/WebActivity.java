/*
 * Hosts a web portal inside a WebView and attaches two custom headers, a computed security value
 * and the stored token, to every page load the app starts itself. onCreate shows a spinner, wires
 * up the toolbar and bottom navigation, then loads the dashboard, and the spinner is dismissed
 * when a page finishes. The isMenuNavigation flag is shared between app-started loads and the
 * WebViewClient. While it is false, requests for a fixed list of portal URLs are stopped and
 * loaded again with headers on the UI thread. The save_paypal URL instead reads PayPal fields from
 * the page by JavaScript and hands them, with the session cookie, to a PaypalAccountSave task.
 */
package com.sollaza;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import cocoon.activities.actions.PaypalAccountSave;
import cocoon.activities.ui.RewardsPopupMenu;
import cocoon.activities.ui.UserPopupMenu;
import cocoon.data.DataStore;
import cocoon.utils.CocoonUtils;

import com.sollaza.mdr.R;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;
import java.util.Map;

public class WebActivity extends AppCompatActivity {
    private static final String TAG = "WebActivity";
    private WebView webView;
    private DataStore ds;
    private BottomNavigationView bottomNavigationView;
    /**
     * Starts empty and is filled by getCookie just before PaypalAccountSave is built; it can
     * become null when CookieManager has no cookie for the URL.
     */
    private String cookie = "";
    /**
     * Header names sent with every load the app starts; getExtraHeaders supplies their values.
     */
    public static final String COCOON_TOKEN = "Cocoon-Token";
    public static final String COCOON_SECURITY = "Cocoon-Security";
    private Activity activity;
    /**
     * True while a load started by the app with headers is running, so shouldInterceptRequest
     * leaves it alone; onPageFinished sets it back to false so the next in-page link to a listed
     * URL is caught.
     */
    boolean isMenuNavigation = true;
    /**
     * Shown in onCreate and dismissed in onPageFinished, so the spinner covers only the first page
     * load.
     */
    KProgressHUD mHud;


    private ImageButton homeButton;
    private ImageButton userButton;
    private ImageButton rewardsButton;

    /**
     * The home button also routes here, so both paths clear the static DataStore.isDashboardActive
     * flag after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        DataStore.isDashboardActive = false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // The DataStore, the spinner and both popup menus take this reference, so it must be set
        // before any of them are created.
        activity = this;
        ds = new DataStore(activity);
        mHud = KProgressHUD.create(activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setDimAmount(0.5f);
        mHud.show();
        // ds must already exist here because drawRewardsButton and getExtraHeaders both read it.
        this.initToolbar();
        this.initNavigationView();
        isMenuNavigation = true;
        cookie = "";

        // Runs last, after isMenuNavigation is true, so the first dashboard load is not
        // intercepted.
        this.initWebView();
    }

    /**
     * Picks the icon from the stored browsing-data setting; it is called on setup and again after
     * a permission denial so the icon matches the saved value.
     */
    private void drawRewardsButton(){
        if(ds.isBrowsingDataOn()) {
            rewardsButton.setImageResource(R.drawable.cocoon_mdr_browsing_enabled);
        }else{
            rewardsButton.setImageResource(R.drawable.cocoon_mdr_browsing_disabled);
        }
    }

    private void initToolbar(){


        homeButton = findViewById(R.id.home_button_cocoon);
        userButton = findViewById(R.id.user_cocoon_toolbar);
        rewardsButton = findViewById(R.id.rewards_cocoon_toolbar);

        homeButton.setVisibility(View.VISIBLE);
        userButton.setImageResource(R.drawable.cocoon_user_icon);

        drawRewardsButton();

        rewardsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RewardsPopupMenu(activity, v).show();
            }
        });

        userButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UserPopupMenu(activity, v).show();
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes the home button act exactly like the back key.
                onBackPressed();
            }
        });
    }

    /**
     * Builds a new map on each call, with the security value computed now and the token read now.
     * initWebView keeps one map for all intercepted reloads, while each menu tap builds a fresh
     * one, so a token that changes after onCreate reaches only the menu loads.
     */
    private Map<String, String> getExtraHeaders(){
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put(COCOON_SECURITY, CocoonUtils.calculateSecurityHeader(activity));
        extraHeaders.put(COCOON_TOKEN, ds.getCocoonToken());
        return extraHeaders;
    }

    private void initWebView(){
        final Map<String, String> extraHeaders = this.getExtraHeaders();
        webView = findViewById(R.id.webViewCocoon);
        // JavaScript is needed both by the portal pages and by evaluateJavascript in
        // getPaypalInfo.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                // Arms interception for the next navigation the page starts itself.
                isMenuNavigation = false;
                mHud.dismiss();
                super.onPageFinished(view,  url);
            }



            // In-page navigation to known pages is cancelled and reloaded with the auth headers
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
                    // The switch matches the whole URL string exactly, so for example
                    // ".../dashboard?x=1" or a trailing slash falls through to the default
                    // handling.
                    if(!isMenuNavigation){
                        switch (request.getUrl().toString()){

                            case("https://portal-ui.example/cash_out"):
                                // shouldInterceptRequest runs off the UI thread, so the WebView
                                // calls are posted; returning null lets the original request go on
                                // until stopLoading runs.
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.stopLoading();
                                        // Set before loadUrl so the reissued request for the same
                                        // URL is not intercepted again, which would otherwise
                                        // repeat endlessly.
                                        isMenuNavigation = true;
                                        webView.loadUrl("https://portal-ui.example/cash_out", extraHeaders);
                                    }
                                });
                                return null;
                            case("https://portal-ui.example/dashboard"):
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.stopLoading();
                                        isMenuNavigation = true;
                                        webView.loadUrl("https://portal-ui.example/dashboard", extraHeaders);
                                    }
                                });
                                return null;
                            case("https://portal-ui.example/redemption_history"):
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.stopLoading();
                                        isMenuNavigation = true;
                                        webView.loadUrl("https://portal-ui.example/redemption_history", extraHeaders);
                                    }
                                });
                                return null;
                            case("https://portal-ui.example/referrals"):
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.stopLoading();
                                        isMenuNavigation = true;
                                        webView.loadUrl("https://portal-ui.example/referrals", extraHeaders);
                                    }
                                });
                                return null;
                            case("https://portal-ui.example/redeem_data"):
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.stopLoading();
                                        isMenuNavigation = true;
                                        // These entries go on a copy of the map captured in
                                        // initWebView, so later reloads of plain pages such as
                                        // the dashboard don't send them.
                                        Map<String, String> redeemHeaders = new HashMap<>(extraHeaders);
                                        // Both referrer headers name cash_out as the page the
                                        // request came from, and Accept asks for an HTML response.
                                        redeemHeaders.put("Referer", "https://portal-ui.example/cash_out");
                                        redeemHeaders.put("Turbolinks-Referrer", "https://portal-ui.example/cash_out");
                                        redeemHeaders.put("Accept", "text/html, application/xhtml+xml");
                                        webView.loadUrl("https://portal-ui.example/redeem_data", redeemHeaders);
                                    }
                                });
                                return null;
                            case("https://portal-ui.example/redeem_referral"):
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.stopLoading();
                                        isMenuNavigation = true;
                                        // Same header set as redeem_data, on its own copy of the
                                        // captured map.
                                        Map<String, String> redeemHeaders = new HashMap<>(extraHeaders);
                                        redeemHeaders.put("Referer", "https://portal-ui.example/cash_out");
                                        redeemHeaders.put("Turbolinks-Referrer", "https://portal-ui.example/cash_out");
                                        redeemHeaders.put("Accept", "text/html, application/xhtml+xml");
                                        webView.loadUrl("https://portal-ui.example/redeem_referral", redeemHeaders);
                                    }
                                });
                                return null;
                            case("https://portal-ui.example/save_paypal"):
                                // No reload here, and the flag stays false. The request is stopped
                                // and the form values are read from the page already shown, then
                                // sent through PaypalAccountSave.
                                getPaypalInfo();
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.stopLoading();
                                    }
                                });
                                return null;
                            case("https://portal-ui.example/remove_paypal"):
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.stopLoading();
                                        isMenuNavigation = true;
                                        webView.loadUrl("https://portal-ui.example/remove_paypal", extraHeaders);
                                    }
                                });
                                return null;
                        }
                    }
                // Reached for unlisted URLs and for every request made while the flag is true.
                return super.shouldInterceptRequest(view, request);
            }
        });

        webView.setEnabled(true);
        // This first load runs while isMenuNavigation is still true from onCreate.
        webView.loadUrl("https://portal-ui.example/dashboard", extraHeaders);
    }

    /**
     * Stores the cookie string CookieManager holds for the given URL in the cookie field.
     */
    private void getCookie(String siteName){
        CookieManager cookieManager = CookieManager.getInstance();
        cookie = cookieManager.getCookie(siteName);
    }



    /**
     * Each tap builds fresh headers and sets the flag before loading, so the tapped page is never
     * intercepted; returning true marks the item selected, and unknown ids return false.
     */
    void initNavigationView(){
        bottomNavigationView = findViewById(R.id.navigation_view_web);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Map<String, String> extraHeaders = getExtraHeaders();
                isMenuNavigation = true;
                switch (item.getItemId()) {
                    case R.id.nav_item_dashboard:
                        webView.loadUrl("https://portal-ui.example/dashboard", extraHeaders);
                        return true;
                    case R.id.nav_item_payments:
                        webView.loadUrl("https://portal-ui.example/redemption_history", extraHeaders);
                        return true;
                    case R.id.nav_item_cashOut:
                        webView.loadUrl("https://portal-ui.example/cash_out", extraHeaders);
                        return true;
                }

                return false;
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100:
                // A denial or an empty result array both count as refusal; the setting is turned
                // off and the icon is redrawn to match.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    ds.setBrowsingData(false);
                    drawRewardsButton();
                }
                break;
        }
    }

    /**
     * Posts to the UI thread because it is called from shouldInterceptRequest. It does nothing
     * below KitKat, where evaluateJavascript is not available.
     */
    private void getPaypalInfo(){
        webView.post(new Runnable() {

            @Override
            public void run() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    // The script joins email, auto-deposit flag and form token with single spaces;
                    // a missing data-auto-deposit attribute becomes the text "null" in the joined
                    // string.
                    webView.evaluateJavascript(
                        "(function(){var email = document.getElementById('paypal_email_mobile').getAttribute('data-email'); var deposit = document.getElementById('paypal_auto_deposit_mobile').getAttribute('data-auto-deposit'); var token = document.getElementsByName('authenticity_token')[0].value; return email.concat(' ', deposit, ' ', token); }) ();",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {

                                    // Strip the surrounding quotes of the returned JS string
                                    if (value != null && value.length() > 0) {
                                        value = value.substring(1, value.length() - 1);
                                    }

                                    // Splits on single spaces, so any value containing a space
                                    // changes the count and the save is skipped.
                                    String[] splittedValues = value.split(" ");

                                    if (splittedValues.length == 3) {
                                        String email = splittedValues[0];
                                        String deposit = splittedValues[1];
                                        String token = splittedValues[2];

                                        // Reads the current session cookie for cash_out so
                                        // PaypalAccountSave can send it with the token and
                                        // security header.
                                        getCookie("https://portal-ui.example/cash_out");
                                        String securityHeader = CocoonUtils.calculateSecurityHeader(getApplicationContext());
                                        // Maps the "null" produced by a missing attribute to
                                        // "false".
                                        deposit = "null".equals(deposit) ? "false" : deposit;
                                        PaypalAccountSave paypalAccountSave = new PaypalAccountSave(token, email, deposit, ds.getCocoonToken(), securityHeader, cookie, webView);
                                        // The WebView is passed in as well, and execute starts the
                                        // save with these values.
                                        paypalAccountSave.execute();
                                    }
                                }
                            });

                }
            }
        });


    }





    }
