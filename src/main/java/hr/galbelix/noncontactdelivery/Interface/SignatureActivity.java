/*
 * Shows a server-hosted signature page in a WebView for one delivery and turns the page's
 * JavaScript callbacks into this activity's result. onCreate requires the "deliveryid" and "code"
 * extras and a non-blank "receiver" extra, and finishes at once if any is missing. It then builds
 * the page URL from them plus the distributor ID. UriWebViewClient keeps navigation to app.example
 * inside the view. WebViewJavascriptInterface, exposed to the page as androidObj, ends the screen
 * with Processed, an error code, or no result.
 */
package hr.galbelix.noncontactdelivery.Interface;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import hr.galbelix.noncontactdelivery.Classes.ProcessUtil;
import hr.galbelix.noncontactdelivery.Enums.ResponseCode;
import hr.galbelix.noncontactdelivery.R;

/**
 * Activity used to set user signature
 */
public class SignatureActivity extends AppCompatActivity {

    private WebView webView;

    /**
     * Static reference to the current instance, used by the JavaScript bridge methods to set the
     * result and finish.
     */
    private static Activity Activity;

    /**
     * Static values copied from the intent extras in onCreate and used only to build the page URL.
     */
    private static Integer deliveryid;
    private static Integer code;
    private static String Receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        Activity = this;
        deliveryid = getIntent().getIntExtra("deliveryid", -1);
        code = getIntent().getIntExtra("code", -1);
        Receiver = getIntent().getStringExtra("receiver");
        // Missing extras default to -1, and a missing or blank receiver also ends the screen
        // before the page loads.
        if (deliveryid == -1 || code == -1 || Receiver == null || Receiver.trim().length() == 0) {
            Activity.finish();
            return;
        }
        webView = findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);

        webSettings.setDomStorageEnabled(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Multiple windows are supported, but the page's scripts cannot open them on their own.
        webSettings.setSupportMultipleWindows(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);

        webSettings.setAllowContentAccess(false);

        // From API 21, HTTP content inside an HTTPS page is also blocked. API 19 and up use a
        // hardware layer and older versions a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The page calls the bridge as androidObj.onAppSuccess() and so on; the methods act
        // through the static Activity, not the stored context.
        webView.addJavascriptInterface(new WebViewJavascriptInterface(SignatureActivity.this), "androidObj");
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        webView.setWebViewClient(new UriWebViewClient());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is switched on only when the app is built as debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // Receiver is free text, so it is URI-encoded; the numeric values are appended as they
        // are.
        webView.loadUrl("https://app.example/signature/?deliveryid=" + deliveryid + "&code=" + code + "&distributorid=" + ProcessUtil.getDistributorID() + "&receiver=" + Uri.encode(Receiver));
    }

    /**
     * Class used to manage all redirects and urls provided by the web page
     */
    private class UriWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String host = Uri.parse(url).getHost();
            // Returning false lets the WebView load app.example pages itself. Any other host
            // returns true, and since nothing else is done here, that URL is not opened.
            return !"app.example".equals(host);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            Log.d("onReceivedSslError", "onReceivedSslError");
            // The default handling cancels the load, so a page with a certificate error is not
            // shown.
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Class used to establish connection between web page and app
     */
    public class WebViewJavascriptInterface {

        private Context context;

        public WebViewJavascriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void onAppSuccess() {
            // The page reports a completed signature, and the caller receives Processed.
            // onAppReturn below finishes without setting a result, and onAppError sets
            // ERROR_PROCESSING.
            Activity.setResult(ResponseCode.Processed.getValue());
            Activity.finish();
        }

        @JavascriptInterface
        public void onAppReturn() {
            Activity.finish();
        }

        @JavascriptInterface
        public void onAppError() {
            Activity.setResult(ResponseCode.ERROR_PROCESSING.getValue());
            Activity.finish();
        }
    }

}
