/*
 * Shows a library web page in a WebView inside a swipe-to-refresh layout, with a progress bar that
 * tracks page loading. onCreateView fills the URL's patron placeholders from CirculationManager
 * and loads the page. When a finished page's URL matches the configured autofill pattern, injected
 * JavaScript keeps filling empty fields with the patron code and PIN. Pulling down reloads the
 * page, and the progress callback hides the bar and stops the spinner at 100. The three view
 * fields are set only in onCreateView, so onRefresh and the callbacks depend on it having run.
 */
package ca.caltedor.meescan;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.caltedor.meescan.c84068422.R;

public class MyLibraryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private WebView webView = null;
    private ProgressBar progressBar = null;
    private SwipeRefreshLayout refreshLayout = null;

    /**
     * Escapes backslashes first and then double quotes, so text can sit inside a double-quoted
     * JavaScript string; for example a"b\c becomes a\"b\\c. Doing quotes first would double the
     * backslashes they add.
     */
    private static String escapeJs(String s) {
        return s.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
    }

    /**
     * On KitKat and later the script is evaluated directly; older versions run it by loading it as
     * a javascript: URL.
     */
    private void runJavascript(WebView webView, String js) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, null);
        } else {
            webView.loadUrl("javascript:" +js);
        }
    }

    /**
     * A null value becomes an empty string, so its placeholder is removed from the URL; other
     * values are percent-encoded, so "a b" becomes "a%20b".
     */
    private String encodeParam(String param) {
        if(param == null) return "";
        return Uri.encode(param);
    }

    @Override
    public void onRefresh() {
        // Reloads the current page; the refresh spinner is turned off in onProgressChanged when
        // loading reaches 100.
        webView.reload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_library, container, false);
        if(view != null) {
            webView = (WebView) view.findViewById(R.id.web_view);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
            refreshLayout.setOnRefreshListener(this);

            // Wide viewport with overview mode fits the whole page to the screen width; zoom is
            // pinch-only because the zoom buttons are hidden.
            WebSettings ws = webView.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setBuiltInZoomControls(true);
            ws.setDisplayZoomControls(false);
            ws.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            ws.setUseWideViewPort(true);
            ws.setLoadWithOverviewMode(true);
            ws.setDomStorageEnabled(true);

            webView.setInitialScale(100);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view,url);
                    try {
                        CirculationManager circulationManager = CirculationManager.getInstance();
                        String pattern = circulationManager.getAutofillUrlPattern();
                        // String.matches needs the pattern to match the whole URL, not just part
                        // of it.
                        if(pattern != null && url.matches(pattern)) {
                            // The delay is the setInterval period in milliseconds, so each script
                            // below runs again at that rate for as long as the page stays open.
                            int delay = circulationManager.getAutofillDelay(500);
                            String selector = circulationManager.getAutofillPatronCodeSelector();

                            if(selector != null) {
                                // Both the selector and the patron value are pasted inside
                                // double-quoted JavaScript strings, so both are escaped.
                                selector = escapeJs(selector);
                                String patronCode = circulationManager.getPatronCode();
                                if(!patronCode.isEmpty()) {
                                    // The check runs repeatedly so that fields the page adds after
                                    // loading still get filled. Only empty fields are written, so
                                    // text the user has typed is never overwritten.
                                    String js =
                                            " setInterval(function() {" +
                                                    "   if(document.readyState === 'complete') {" +
                                                    "     var f = document.querySelectorAll(\"" + selector + "\");" +
                                                    "     for(var i = 0; i < f.length; i++) {" +
                                                    "       if(f[i].value.length == 0) {" +
                                                    "         f[i].value=\"" + escapeJs(patronCode) + "\";" +
                                                    "       }" +
                                                    "     }" +
                                                    "   }" +
                                                    " }, " + String.valueOf(delay) + ");";
                                    runJavascript(view, js);
                                }
                            }

                            // The same selector variable is reused for the PIN field. This runs
                            // even when no code selector is configured.
                            selector = circulationManager.getAutofillPinSelector();
                            if(selector != null) {
                                selector = escapeJs(selector);
                                String patronPin = circulationManager.getPatronPin();
                                if(!patronPin.isEmpty()) {
                                    String js =
                                            " setInterval(function() {" +
                                                    "   if(document.readyState === 'complete') {" +
                                                    "     var f = document.querySelectorAll(\"" + selector + "\");" +
                                                    "     for(var i = 0; i < f.length; i++) {" +
                                                    "       if(f[i].value.length == 0) {" +
                                                    "         f[i].value=\"" + escapeJs(patronPin) + "\";" +
                                                    "       }" +
                                                    "     }" +
                                                    "   }" +
                                                    " }, " + String.valueOf(delay) + ");";
                                    runJavascript(view, js);
                                }
                            }
                        }
                    } catch(Exception e) {}
                }
            });
            webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onProgressChanged(WebView view, int newProgress)   {
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.INVISIBLE);
                    // The spinner is only cleared once it is showing, so page loads that were not
                    // started by a pull-down leave it alone.
                    if(newProgress == 100 && refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            });

            String url = CirculationManager.getInstance().getLibraryUrl();
            if(url != null) {
                // Each placeholder is swapped for the encoded patron value; an absent value leaves
                // an empty parameter. With no library URL configured, nothing is loaded.
                url = url.replace("<patron_name>", encodeParam(CirculationManager.getInstance().getPatronName()));
                url = url.replace("<patron_email>", encodeParam(CirculationManager.getInstance().patronEmail));
                url = url.replace("<patron_code>", encodeParam(CirculationManager.getInstance().getPatronCode()));
                url = url.replace("<patron_pin>", encodeParam(CirculationManager.getInstance().getPatronPin()));
                webView.loadUrl(url);
            }
        }

        return view;
    }
}
