/*
 * Shows a full-screen WebView page and keeps it fresh. launch() stores the URL and the refresh
 * period in static fields, then starts the activity and broadcasts a refresh request. The
 * activity's own receiver turns that broadcast into refreshPage(). refreshPage() either loads the
 * new page through loadPage() or reloads the current one. While the activity is resumed, a Handler
 * loop calls refreshPage() once per period; onPause stops that loop. Because the URLs are static,
 * a later launch() on an instance that is already running only changes pendingUrl, and the
 * broadcast makes that instance switch pages.
 */
package com.teltavio.jarvis.home.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltavio.jarvis.home.common.feedback.FileLogger;
import com.teltavio.jarvis.home.common.feedback.FileLogger.Level;
import com.teltavio.jarvis.home.common.feedback.IntentFormatter;
import com.teltavio.jarvis.home.common.feedback.WakeLockUtil;
import com.teltavio.jarvis.home.v2.R;

public class BrowserActivity extends AppCompatActivity {
    /**
     * URL requested by the last launch() call; it stays set after being loaded, so refreshPage()
     * compares it with currentUrl to detect a change.
     */
    private static String pendingUrl;
    /**
     * URL now shown or about to be shown; static, so it outlives a single activity instance.
     */
    private static String currentUrl;
    private static final String ACTION_REFRESH = BrowserActivity.class.getName() + ".Refresh";
    /**
     * Defaults to 3,600,000 ms (one hour) until launch() overwrites it; read each time
     * scheduleRefresh() posts the next run.
     */
    private static int refreshIntervalMs = 3600 * 1000;
    /**
     * Kept so the immersive flags can be reapplied after the system bars reappear or after back
     * navigation.
     */
    private int systemUiFlags;
    private boolean paused = false;
    private final Handler handler = new Handler();
    private FileLogger logger;
    /**
     * Registered in onCreate and removed in onDestroy, so broadcast refreshes also arrive while
     * the activity is paused.
     */
    private BroadcastReceiver refreshReceiver = new WakefulBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                logger.log(Level.DEBUG, "Receive: " + IntentFormatter.describeIntent(intent));
                if (intent.getAction().equals(ACTION_REFRESH)) {
                    refreshPage();
                }
            } catch (Exception e) {
                // Any failure, including a null action, is logged instead of being thrown out of
                // onReceive.
                logger.log(Level.ERROR, "Error while processing message " + IntentFormatter.describeIntent(intent), e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger = new FileLogger(this, "BrowserActivity");
        // Must run before super.onCreate and before loadPage() sets the content view; the window
        // feature cannot be requested once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // loadPage() inflates the layout, so the swipe layout lookup below only works after it.
        loadPage();
        final SwipeRefreshLayout swipeLayout = findViewById(R.id.jarvisBrowserSwipe);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                             @Override
                                             public void onRefresh() {
                                                 // Refresh runs synchronously and the page load
                                                 // itself is posted, so the spinner is cleared again
                                                 // right away rather than when loading finishes.
                                                 swipeLayout.setRefreshing(true);
                                                 refreshPage();
                                                 swipeLayout.setRefreshing(false);
                                             }
                                         }
        );
        IntentFilter filter;
        filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH);
        registerReceiver(refreshReceiver, filter);
    }

    private void refreshPage() {
        WebView webView = findViewById(R.id.jarvisBrowser);
        // A full load is needed when launch() supplied a different URL or nothing has been loaded
        // yet. For example, currentUrl "a" and pendingUrl "b" go to loadPage(); pendingUrl equal
        // to "a" only reloads.
        if ((pendingUrl != null && !pendingUrl.equals(currentUrl)) || currentUrl == null)
            loadPage();
        else
            webView.reload();
    }

    private void loadPage() {
        // Uses the requested URL if present; otherwise keeps the last one, and falls back to the
        // server URL when neither exists.
        currentUrl = pendingUrl != null ? pendingUrl : currentUrl;
        if (currentUrl == null)
            currentUrl = MainActivity.getServerUrl(this);
        // The layout is inflated only once; later calls reuse the existing views and only
        // reconfigure the WebView.
        if (findViewById(R.id.jarvisBrowserSwipe) == null)
            setContentView(R.layout.activity_jarvisbrowser);
        final WebView webView = findViewById(R.id.jarvisBrowser);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Errors are only logged; the WebView still shows its default error page.
        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                logger.log(Level.ERROR, "Http Error: " + request + " description: " + errorResponse);
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                logger.log(Level.ERROR, "Error: " + errorCode + " description: " + description + " (" + failingUrl + ")");
            }

            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                logger.log(Level.ERROR, "Error: " + request + " description: " + error);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // The system clears the fullscreen flag when the user reveals the bars, so
                        // the full flag set is written back to hide them again.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
                        }
                    }
                }
        );
        // The load is delayed 500 ms and reads currentUrl when it runs, so it uses the value
        // current at that moment.
        webView.postDelayed(new Runnable() {
            public void run() {
                webView.loadUrl(currentUrl);
            }
        }, 500);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WebView browser = findViewById(R.id.jarvisBrowser);
        boolean handled;
        // Back goes through the WebView history first and only falls through to the activity when
        // there is no history.
        if (keyCode == KeyEvent.KEYCODE_BACK && browser.canGoBack()) {
            getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
            browser.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    public static void launch(Context context, String url, int refreshPeriodInSeconds) {
        pendingUrl = url;
        // The period is multiplied in int arithmetic, so it must be below about 2,147,483 seconds.
        // For example, 300 becomes 300,000 ms.
        refreshIntervalMs = refreshPeriodInSeconds * 1000;
        // The static fields are updated even for a null or empty URL, but no activity start or
        // refresh broadcast is sent in that case.
        if (url != null && !url.equals("")) {
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            context.sendBroadcast(new Intent(ACTION_REFRESH));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        WakeLockUtil.wakeDevice(getApplicationContext());
        // Each resume starts a new refresh chain; onPause clears all pending callbacks, so chains
        // do not pile up.
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!paused) {
                    refreshPage();
                    // Reposts itself after each refresh, so refreshes repeat every
                    // refreshIntervalMs until paused.
                    scheduleRefresh();
                }
            }
        }, refreshIntervalMs);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Removes every pending runnable on this handler, which ends the refresh chain; the paused
        // flag also stops a run that is already executing.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The WebView's history and page state are saved into the same bundle and restored from it
        // below.
        super.onSaveInstanceState(outState);
        ((WebView) findViewById(R.id.jarvisBrowser)).saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ((WebView) findViewById(R.id.jarvisBrowser)).restoreState(savedInstanceState);
    }
}
