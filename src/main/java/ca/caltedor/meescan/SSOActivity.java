/*
 * Runs a single sign-on login in a WebView: it loads the provider URL from CirculationManager with
 * cache, history and cookies cleared, and when a page at exactly that URL finishes, injects a
 * script that reads the element with id json-data and passes its text to onResult through the
 * "android" JavaScript bridge. onResult parses that JSON, stores the barcode and any name as the
 * patron's codes, then closes. currentUrl is shared between the WebView callbacks and the bridge
 * method, which runs on a separate thread, hence volatile. Pull-to-refresh repeats the cleared
 * reload.
 */
package ca.caltedor.meescan;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.caltedor.meescan.c84068422.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SSOActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private WebView webView = null;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private TextView urlView;
    private volatile String currentUrl = null;

    private boolean isProviderPage(String url) {
        String provider = CirculationManager.getInstance().getSsoProvider();
        // Case-insensitive whole-string match, so a trailing slash or extra query makes it fail; a
        // null URL or provider gives false.
        return url != null && provider != null && url.compareToIgnoreCase(provider) == 0;
    }

    private void runScript(WebView webView, String script) {
        // evaluateJavascript exists from KitKat; older versions run the script as a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript(script, null);
        else
            webView.loadUrl("javascript:" + script);
    }

    /**
     * Clearing cache, history and cookies first keeps an earlier session's cookies from carrying
     * into the new login.
     */
    private void reloadLoginPage() {
        webView.clearCache(true);
        webView.clearHistory();
        // Newer versions clear cookies through CookieManager directly; older ones have to sync
        // through CookieSyncManager around the removal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(SSOActivity.this);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
        webView.loadUrl(CirculationManager.getInstance().getSsoProvider());
    }

    @Override
    public void onRefresh() {
        reloadLoginPage();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.pop_down);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sso);

        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progress_bar);
        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        urlView = findViewById(R.id.url);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);

        // Starts at 100 percent scale instead of fitting the page.
        webView.setInitialScale(100);
        // Exposes this activity to page scripts as window.android; only methods annotated
        // @JavascriptInterface, here onResult, can be called.
        webView.addJavascriptInterface(this, "android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                currentUrl = url;
                try {
                    // A null provider makes the comparison throw, which the empty catch absorbs,
                    // so no script runs.
                    if (url.compareToIgnoreCase(CirculationManager.getInstance().getSsoProvider()) == 0) {
                        // The bridge is called only when the element has non-empty content; if the
                        // element is missing, reading innerHTML fails inside the page and nothing
                        // is sent.
                        runScript(webView,
                                "{ " +
                                        "  var meeScan_json=document.getElementById('json-data').innerHTML;" +
                                        "  if(meeScan_json) {" +
                                        "    android.onResult(meeScan_json);" +
                                        "  }" +
                                        "}");
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records and displays each URL as loading begins, so onResult sees navigation
                // away from the provider page.
                currentUrl = url;
                urlView.setText(url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                // The bar is hidden at 100 percent, which also stops the pull-to-refresh spinner.
                progressBar.setVisibility((newProgress < 100) ? View.VISIBLE : View.INVISIBLE);
                if ((newProgress == 100) && refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
            }
        });
        reloadLoginPage();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onResult(String result) {
        // Rechecks the page because the bridge can be called by whatever page is loaded; results
        // are taken only while the provider page is current.
        if (!isProviderPage(currentUrl))
            return;
        try {
            JSONObject resultJson = new JSONObject(result);
            // A missing barcode throws JSONException, which is ignored and leaves the screen open;
            // optString gives an empty string when name is absent, so the display code is set only
            // for a non-empty name.
            String code = resultJson.getString("barcode");
            CirculationManager.getInstance().setPatronCode(code);
            String name = resultJson.optString("name");
            if (name != null && !name.isEmpty())
                CirculationManager.getInstance().setPatronDisplayCode(name);
            finish();
            overridePendingTransition(R.anim.stay, R.anim.pop_down);
        } catch (JSONException ignored) {
        }
    }
}
