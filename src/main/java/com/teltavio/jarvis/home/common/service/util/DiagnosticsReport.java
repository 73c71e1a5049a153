/*
 * Builds an HTML diagnostics page as one string from app settings, stored preferences, the
 * text-to-speech voice and engine, and Android build fields. buildReport() concatenates header and
 * row snippets from the helper methods. The three row helpers escape their value and write a
 * not-set marker for null. Rows that need a newer API level are added only on devices that have
 * it, and any exception thrown while building replaces the whole page with its stack trace.
 */
package com.teltavio.jarvis.home.common.service.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.TextUtils;

import com.teltavio.jarvis.home.common.BuildFlags;
import com.teltavio.jarvis.home.common.config.Platform;
import com.teltavio.jarvis.home.common.feedback.TextToSpeechManager;
import com.teltavio.jarvis.home.common.feedback.VolumeController;
import com.teltavio.jarvis.home.common.util.net.IpAddressProvider;
import com.teltavio.jarvis.home.v2.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public class DiagnosticsReport {
    private Context context;
    private VolumeController volumeController;
    private TextToSpeechManager speechSynthesizer;

    public DiagnosticsReport(Context context, TextToSpeechManager textToSpeechManager, VolumeController volumeController) {
        this.context = context;
        this.speechSynthesizer = textToSpeechManager;
        this.volumeController = volumeController;
    }

    /**
     * Null is written as the escaped form of the bracketed words "not set". Any other value is
     * HTML-escaped, so a less-than sign in it cannot start a tag.
     */
    private String formatRow(String label, String value) {
        return "<b>" + label + ": </b>" + (value == null ? "&lt;not set&gt;" : TextUtils.htmlEncode(value)) + "<br/>";
    }

    /**
     * Same layout as formatRow; string concatenation turns the Boolean into true or false before
     * escaping.
     */
    private String formatBooleanRow(String label, Boolean bool) {
        return "<b>" + label + ": </b>" + (bool == null ? "&lt;not set&gt;" : TextUtils.htmlEncode("" + bool)) + "<br/>";
    }

    /**
     * Integer form of the same row: for example, Integer 5 yields the bold label, a colon, 5 and a
     * line break.
     */
    private String formatIntegerRow(String label, Integer num) {
        return "<b>" + label + ": </b>" + (num == null ? "&lt;not set&gt;" : TextUtils.htmlEncode("" + num)) + "<br/>";
    }

    /**
     * Voice details need API level 21 (LOLLIPOP), and older devices get a fixed not-available
     * line. The voice is read from the manager's own engine, while the other rows use the
     * argument, which buildReport passes as that same engine.
     */
    private String describeVoice(TextToSpeech textToSpeech) {
        String description;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Voice voice = this.speechSynthesizer.getTts().getVoice();
            if (voice != null) {
                // valueOrNotSet substitutes only for null. The locale and features are escaped
                // with htmlEncode, and available languages, default engine and engines are
                // appended in their string form.
                String str = "<b>Name: </b>" + valueOrNotSet(voice.getName()) + "<br/>";
                str = str + "<b>Locale: </b>" + TextUtils.htmlEncode(voice.getLocale().toString()) + "<br/>";
                str = str + "<b>Features: </b>" + (voice.getFeatures() == null ? "&lt;not set&gt;" : TextUtils.htmlEncode(voice.getFeatures().toString())) + "<br/>";
                str = str + "<b>Default Voice: </b>" + (textToSpeech.getDefaultVoice() == null ? "&lt;not set&gt;" : TextUtils.htmlEncode(textToSpeech.getDefaultVoice().toString())) + "<br/>";
                str += "<b>Available Languages: </b>" + textToSpeech.getAvailableLanguages() + "<br/>";
                str = str + "<b>Default Engine: </b>" + textToSpeech.getDefaultEngine() + "<br/>";
                description = str + "<b>Engines: </b>" + (textToSpeech.getEngines() == null ? "&lt;not set&gt;" : textToSpeech.getEngines().toString()) + "<br/>";
            } else {
                description = "<b>Voice: </b>Not available<br/>";
            }
        } else {
            description = "Not available<br/>\"";
        }
        return description;
    }

    /**
     * Two line breaks before each level-two heading separate the sections, and the title is
     * inserted as given.
     */
    private String formatHeader(String title) {
        return "<br/><br/><h2>" + title + "</h2>";
    }

    private String valueOrNotSet(String str) {
        return str == null ? "&lt;not set&gt;" : str;
    }

    /**
     * Resolves a string resource through the stored Context.
     */
    private String getString(int resId) {
        return this.context.getString(resId);
    }

    public String buildReport() {
        String report;
        // The row reads true only in builds where BuildFlags.isFreeEdition is false.
        String proVersionRow = formatBooleanRow("#P#r#o##V#e#r#s#i#o#n".replaceAll("#", ""), Boolean.valueOf(!BuildFlags.isFreeEdition));
        // Default preferences supply the server port and offline-detection rows, falling back to
        // 8181 and true when the keys are unset.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // A single try covers the whole build, so a failure in any getter, such as the settings
        // provider or the speech engine, discards the rows already built.
        try {
            report = formatHeader(getString(R.string.app_name)) + formatRow("User Version", "2.6.2-free") + formatIntegerRow("Build Version", Integer.valueOf(286)) + proVersionRow + formatRow("Http Error Message", Platform.getInstance().getSettingsProvider().getSettings().getHttpErrorMessage()) + formatIntegerRow("Http Timeout", Integer.valueOf(Platform.getInstance().getSettingsProvider().getSettings().getHttpTimeout())) + formatRow("Jarvis Home Name", Platform.getInstance().getSettingsProvider().getSettings().getJarvisHomeName()) + formatRow("Start Config", Platform.getInstance().getSettingsProvider().getSettings().getJarvisStartConfigName()) + formatRow("Start Scenario", Platform.getInstance().getSettingsProvider().getSettings().getJarvisStartScenarioName()) + formatRow("Voice State Notification Url", Platform.getInstance().getSettingsProvider().getSettings().getVoiceStateNotificationUrl()) + formatRow("Http Server Port", defaultSharedPreferences.getString("HttpServerPortKey", "8181")) + formatRow("IP", IpAddressProvider.getIpAddress()) + formatBooleanRow("Use Offline Voice Detection", Boolean.valueOf(defaultSharedPreferences.getBoolean("UseOfflineVoiceDetectionKey", true))) + formatHeader("COMMAND_MESSAGE") + describeVoice(this.speechSynthesizer.getTts()) + formatRow("Current Locale", Locale.getDefault().toString()) + formatHeader("Android") + formatRow("Build Board", Build.BOARD) + formatRow("Build Bootloader", Build.BOOTLOADER) + formatRow("Build Brand", Build.BRAND) + formatRow("Build Device", Build.DEVICE) + formatRow("Build Display", Build.DISPLAY) + formatRow("Build Fingerprint", Build.FINGERPRINT) + formatRow("Build Hardware", Build.HARDWARE) + formatRow("Build Host", Build.HOST) + formatRow("Build Id", Build.ID) + formatRow("Build Manufacturer", Build.MANUFACTURER) + formatRow("Build Model", Build.MODEL) + formatRow("Build Product", Build.PRODUCT) + formatRow("Build Serial", Build.SERIAL) + formatRow("Build Tags", Build.TAGS) + formatRow("Build Type", Build.TYPE) + formatRow("Build User", Build.USER) + formatRow("Build Version Codename", Build.VERSION.CODENAME) + formatRow("Build Version incremental", Build.VERSION.INCREMENTAL) + formatRow("Build Version Release", Build.VERSION.RELEASE) + formatIntegerRow("Build Version SDK", Integer.valueOf(Build.VERSION.SDK_INT));
            // PREVIEW_SDK_INT, BASE_OS and SECURITY_PATCH exist from API level 23 (M), so these
            // three rows appear only on such devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                report = report + formatIntegerRow("Build Version Preview SDK", Integer.valueOf(Build.VERSION.PREVIEW_SDK_INT)) + formatRow("Build Version Base OS", Build.VERSION.BASE_OS) + formatRow("Build Version Security Patch", Build.VERSION.SECURITY_PATCH);
            }
        } catch (Exception e) {
            // The stack trace is printed into a StringWriter so it can be returned as the report
            // text.
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            report = stringWriter.toString();
        }
        return report;
    }
}
