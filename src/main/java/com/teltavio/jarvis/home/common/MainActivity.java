/*
 * Control screen that starts and stops the background controller service and shows its state.
 * Clicks and the launch-time start do not start the service directly; they send broadcasts that
 * this activity's own permission-protected receiver handles. The receiver updates ServiceSettings,
 * starts the service through startWakefulService, and refreshes the button, status icon, error
 * text and server-URL view. Service-side events come back through the same receiver.
 * servicesRunning, errorCode, httpServerRunning and iconResource hold the UI state, so the views
 * can be redrawn after a configuration change.
 */
package com.teltavio.jarvis.home.common;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltavio.jarvis.home.common.feedback.FileLogger;
import com.teltavio.jarvis.home.common.feedback.FileLogger.Level;
import com.teltavio.jarvis.home.common.feedback.HtmlDialog;
import com.teltavio.jarvis.home.common.feedback.IntentFormatter;
import com.teltavio.jarvis.home.common.preferences.Preferences;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;
import com.teltavio.jarvis.home.common.service.ServiceSettings;
import com.teltavio.jarvis.home.common.util.net.IpAddressProvider;
import com.teltavio.jarvis.home.v2.R;

public class MainActivity extends AppCompatActivity {
    private final static String TAG = MainActivity.class.getSimpleName();
    private static final String ACTION_APP_CREATE_CONTROLLER_SERVICE = MainActivity.class.getName() + ".EVENT_APP_CREATE_JARVIS_CONTROLER_SERVICE";
    public static final String ACTION_START_BUTTON_CLICKED = MainActivity.class.getName() + ".EVENT_START_BUTTON_CLICKED";
    public static final String ACTION_RESTART_APPLICATION = MainActivity.class.getName() + ".REQUEST_RESTART_APPLICATION";
    public static final String ACTION_START_BUTTON_APPLICATION = MainActivity.class.getName() + ".START_BUTTON_APPLICATION";
    public static final String ACTION_HTTP_SERVER_STATE_CHANGE = JarvisControlerService.class.getName() + ".EVENT_HTTP_SERVER_STATE_CHANGE";
    /**
     * Last error reported by the service; null means no error text is shown.
     */
    private String errorCode = null;
    private boolean servicesRunning = false;
    private boolean httpServerRunning = false;
    private FileLogger logger;
    private Button startStopButton;
    private int iconResource;
    /**
     * Every action this activity sends or expects from the service is routed through this
     * receiver, so each service start happens on the main thread inside onReceive.
     */
    private BroadcastReceiver receiver = new WakefulBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                logger.log(Level.DEBUG, "Receive: " + IntentFormatter.describeIntent(intent));
                String action = intent.getAction();
                if (action.equals(ACTION_APP_CREATE_CONTROLLER_SERVICE)) {
                    JarvisControlerService.setServicePermanent(context, true);
                    // The three flags default to false when the sender omitted them.
                    boolean isWearProducer = intent.getBooleanExtra("IsWearProducer", false);
                    boolean startHttpServer = intent.getBooleanExtra("StartHttpServer", false);
                    boolean startVoiceDetection = intent.getBooleanExtra("StartVoiceDetection", false);
                    ServiceSettings.getInstance().setAppForeground(true);
                    ServiceSettings.getInstance().setDebugMode(startHttpServer);
                    ServiceSettings.getInstance().setVoiceEnabled(startVoiceDetection);
                    startWakefulService(context, createServiceIntent(startHttpServer, startVoiceDetection, isWearProducer));
                    servicesRunning = true;
                    updateStartButtonText();
                } else if (action.equals(ACTION_START_BUTTON_APPLICATION)) {
                    ServiceSettings.getInstance().setAppForeground(true);
                    JarvisControlerService.setServicePermanent(MainActivity.this, true);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    // When the HTTP server preference is unset it follows the voice detection
                    // setting, and voice detection defaults to true.
                    boolean startVoiceDetection = preferences.getBoolean("AutoStartAtApplicationLaunchKey", true);
                    boolean startHttpServer = preferences.getBoolean("AutoStartHttpServerAtApplicationLaunchKey", startVoiceDetection);
                    ServiceSettings.getInstance().setAppForeground(true);
                    ServiceSettings.getInstance().setDebugMode(startHttpServer);
                    ServiceSettings.getInstance().setVoiceEnabled(startVoiceDetection);
                    startWakefulService(context, createServiceIntent(startHttpServer, startVoiceDetection, false));
                    servicesRunning = true;
                    updateStartButtonText();
                } else if (action.equals(JarvisControlerService.EVENT_ERROR_CODE)) {
                    // The error is shown first, and then the services are stopped and the button
                    // is reset to "start".
                    errorCode = intent.getStringExtra("ERROR_CODE_PARAM");
                    updateErrorView();
                    sendStopBroadcast();
                } else if (action.equals(ACTION_RESTART_APPLICATION)){
                    sendStopBroadcast();
                } else if (action.equals(JarvisControlerService.EVENT_STATE_CHANGE)) {
                    int iconId = intent.getIntExtra("EVENT_STATE_CHANGE_ICON_PARAM", R.drawable.icon);
                    updateStatusIcon(iconId);
                } else if (action.equals(ACTION_HTTP_SERVER_STATE_CHANGE)) {
                    // A missing extra counts as running.
                    httpServerRunning = intent.getBooleanExtra("HTTP_SERVER_STATE_PARAM", true);
                    updateHttpServerView();
                }
            } catch (Exception e) {
                logger.log(Level.ERROR, "Error while processing message " + IntentFormatter.describeIntent(intent), e);
            }
        }
    };
    /**
     * Last state drawn into the server-URL WebView; null forces a redraw.
     */
    Boolean httpServerVisible = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the logger is created; it may open the help dialog and mark the service
        // config for reset.
        migrateSettings();
        logger = new FileLogger(this, "MainActivity");
        setContentView(R.layout.activity_main);
        startStopButton = findViewById(R.id.startStopButton);
        IntentFilter filter;
        filter = new IntentFilter();
        filter.addAction(ACTION_START_BUTTON_CLICKED);
        filter.addAction(JarvisControlerService.EVENT_ERROR_CODE);
        filter.addAction(ACTION_HTTP_SERVER_STATE_CHANGE);
        filter.addAction(ACTION_APP_CREATE_CONTROLLER_SERVICE);
        filter.addAction(ACTION_START_BUTTON_APPLICATION);
        filter.addAction(JarvisControlerService.EVENT_STATE_CHANGE);
        filter.addAction(ACTION_RESTART_APPLICATION);
        // Only senders holding the app's APP_BROADCAST permission can reach this receiver,
        // including the activity's own broadcasts.
        registerReceiver(receiver, filter, getPackageName() + ".permission.APP_BROADCAST", null);
        // Services start automatically only if the permission was already granted. If it has to be
        // requested, a later grant only enables the button.
        boolean hasAudioPermission = checkAudioPermission(R.drawable.icon);
        if (hasAudioPermission) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean startVoiceDetection = preferences.getBoolean("AutoStartAtApplicationLaunchKey", true);
            boolean startHttpServer = preferences.getBoolean("AutoStartHttpServerAtApplicationLaunchKey", startVoiceDetection);
            // The start is sent as a broadcast, so the receiver above performs the real service
            // start.
            sendBroadcast(createStartIntent(startHttpServer, startVoiceDetection, false));
        }
    }

    public static Intent createStartIntent(boolean startHttpServer, boolean startVoiceDetection, boolean isWearProducer) {
        Intent intent = new Intent(ACTION_APP_CREATE_CONTROLLER_SERVICE);
        intent.putExtra("StartHttpServer", startHttpServer);
        intent.putExtra("StartVoiceDetection", startVoiceDetection);
        intent.putExtra("IsWearProducer", isWearProducer);
        return intent;
    }

    // Returns true if the audio permission is already granted, otherwise requests it
    private boolean checkAudioPermission(int iconId) {
        boolean granted = false;
        // Redraws the icon and button first, so this also serves to refresh the UI after a layout
        // change.
        updateStatusIcon(iconId);
        updateStartButtonText();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            startStopButton.setEnabled(false);
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    1);
        } else {
            startStopButton.setEnabled(true);
            granted = true;
        }
        return granted;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again for the new configuration, so the button reference must be
        // fetched again.
        setContentView(R.layout.activity_main);
        startStopButton = findViewById(R.id.startStopButton);
        // The new WebView is blank, so the cached state is cleared to force updateHttpServerView
        // to reload it.
        httpServerVisible = null;
        checkAudioPermission(iconResource);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void migrateSettings() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        int lastVersion = sharedPref.getInt("version_code", -1);
        // Compared with the stored version. A missing value (-1, first install) shows help and
        // resets the config. A higher current version also resets it, for example 280 to 286. A
        // lower one is only recorded.
        int currentVersion = 286;
        if (currentVersion != lastVersion) {
            if (lastVersion == -1) {
                showHelpDialog();
                JarvisControlerService.configNeedsReset = true;
            }
            else if (currentVersion > lastVersion)
                JarvisControlerService.configNeedsReset = true;
            sharedPref.edit().putInt("version_code", currentVersion).commit();
        }
    }


    public void buttonClicked(View v) {
        if (v.getId() == R.id.startStopButton) {
            // The button toggles on servicesRunning: it starts through the broadcast path and
            // clears the log file, or it stops the services.
            if (!servicesRunning) {
                sendStartBroadcast();
                FileLogger.clearLog(this);
            } else sendStopBroadcast();
        }
    }

    private void sendStartBroadcast() {
        sendBroadcast(new Intent(ACTION_START_BUTTON_APPLICATION));
    }

    private void sendStopBroadcast() {
        // The flag is cleared before the stop request, so the button reads "start" even before the
        // service reacts.
        servicesRunning = false;
        sendBroadcast(new Intent(JarvisControlerService.REQUEST_USER_STOP_SERVICE));
        updateStartButtonText();
    }

    private Intent createServiceIntent(boolean startHttpServer, boolean startVoiceDetection, boolean isWearProducer) {
        // Marks the services running if either part is enabled, and clears any earlier error
        // before the start.
        servicesRunning = startVoiceDetection || startHttpServer;
        errorCode = null;
        updateStartButtonText();
        logger.log(Level.INFO, "START SERVICE FROM MainActivity:createStartIntentForJarvisControllerServices");
        return JarvisControlerService.createStartIntent(this, startHttpServer, startVoiceDetection, isWearProducer, null);
    }

    private void updateStartButtonText() {
        if (servicesRunning)
            startStopButton.setText(getString(R.string.StopServices));
        else
            startStopButton.setText(getString(R.string.StartServices));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, Preferences.class));
                break;
            case R.id.action_help:
                showHelpDialog();
            break;
            case R.id.action_about:
                showAboutDialog();
            break;
            default:
                break;
        }
        // Delegates to the superclass even after handling an item, so its return value decides the
        // result.
        return super.onOptionsItemSelected(item);
    }

    private void showAboutDialog() {
        // The version name and code are formatted into the about HTML text together with the app
        // name.
        HtmlDialog.showHtmlDialog(this, R.string.action_about, getString(R.string.aboutHtmlText, getString(R.string.app_name), "2.6.2-free", "286"));
    }

    private void showHelpDialog() {
        HtmlDialog.showHtmlDialog(this, R.string.action_help, getString(R.string.helpHtmlText));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is cancelled, leaves the button
                // disabled.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    findViewById(R.id.startStopButton).setEnabled(true);
                else
                    startStopButton.setEnabled(false);
            }
        }
    }

    public void updateStatusIcon(int iconId) {
        // The id is stored so that onConfigurationChanged can restore the icon in the new layout.
        iconResource = iconId;
        try {
            ImageView imageView = findViewById(R.id.ListeningStatusIcon);
            // From Lollipop on, the theme-aware getDrawable overload is used; older releases only
            // have the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                imageView.setImageDrawable(getResources().getDrawable(iconId, null));
            else
                imageView.setImageDrawable(getResources().getDrawable(iconId));
            updateErrorView();
            updateHttpServerView();
        } catch (Exception e) {
            Log.i(TAG, "Error when updating status " + e.getMessage());
        }
    }

    private void updateErrorView() {
        TextView errorView = findViewById(R.id.ErrorViewid);
        if (errorCode != null)
            errorView.setText("Error: " + errorCode);
        else
            errorView.setText("");
    }

    private void updateHttpServerView() {
        // The HTML is reloaded only when the running state differs from what was last drawn.
        if (httpServerVisible == null || httpServerVisible != httpServerRunning) {
            httpServerVisible = httpServerRunning;
            WebView view = findViewById(R.id.httpServerUrlId);
            view.setBackgroundColor(Color.TRANSPARENT);
            // Software rendering is used together with the transparent background so the WebView
            // does not paint an opaque backdrop.
            view.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            if (httpServerRunning) {
                view.setVisibility(View.VISIBLE);
                view.loadData("<html><body><center><span style='color:#FFFFFF;'>" + getString(R.string.GoToConfigUrl) + "<a style='color:#FFFFFF' href='" + getServerUrl(this) + "'>" + getServerUrl(this) + "</a><br>"
                        +  getString(R.string.UrlLoginPwd) + "</span></center></body><html>", "text/html", "utf-8");
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    public static String getServerUrl(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The port preference is stored as a string and parsed here; a non-numeric value throws
        // NumberFormatException.
        int port = Integer.parseInt(pref.getString("HttpServerPortKey", "8181"));
        String addr = IpAddressProvider.getIpAddress();
        if (addr == null || addr.length() == 0) {
            addr = "127.0.0.1";
        }
        return "http://" + addr + ":" + port;
    }
}
