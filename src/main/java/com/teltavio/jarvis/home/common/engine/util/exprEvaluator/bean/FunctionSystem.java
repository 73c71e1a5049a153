/*
 * Holds the values that expression functions read and the date and time parts they report. Callers
 * store the latest speech, sentence, match and sentence counts, caller device, location and HTTP
 * result through the setters, and the expression side reads them back through the matching
 * getters. Date and time parts come from a Calendar snapshot that stays fixed until resetTime
 * replaces it, while time() reads the live clock. getPredefinedFunctionStatus gathers the current
 * values into one ordered map keyed by expression text.
 */
package com.teltavio.jarvis.home.common.engine.util.exprEvaluator.bean;

import com.teltavio.jarvis.home.common.util.net.IpAddressProvider;
import com.teltavio.jarvis.home.common.config.Platform;
import com.teltavio.jarvis.home.common.feedback.JsonUtil;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.feedback.TextUtil;
import com.teltavio.jarvis.home.common.service.FirebaseMsgService;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class FunctionSystem {
    private Logger logger;

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * These start as empty strings, so their getters return "" rather than null until a setter
     * runs.
     */
    private String lastSpeechText = "", lastSentenceText = "", lastCleanedSentenceText = "";
    private String httpGetResultText = "";
    private String lastLocationText = "";
    private int matchCount = 0, sentenceCount = 0;
    /**
     * Until setCallerDevice is called, the caller is a device named "Local_Device" with a null
     * second argument.
     */
    private FirebaseMsgService.CallerDevice callerDevice = new FirebaseMsgService.CallerDevice("Local_Device", null);
    /**
     * A snapshot taken when the instance is built; because it goes through getNow, a subclass
     * overriding getNow supplies this first value as well.
     */
    protected Calendar calendar = getNow();

    public Calendar getNow() {
        return Calendar.getInstance();
    }

    public String ip() {
        return IpAddressProvider.getIpAddress();
    }

    /**
     * Reads the live clock, not the snapshot, so after some time without resetTime this can be
     * later than what hour() or minute() report.
     */
    public long time() {
        return System.currentTimeMillis();
    }
    public int year() {
        return calendar.get(Calendar.YEAR);
    }
    /**
     * Calendar.MONTH counts from zero, so adding one gives 1 to 12: January is 0 and becomes 1.
     */
    public int month() {
        return calendar.get(Calendar.MONTH) + 1;
    }
    public String monthName() {
        return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
    }
    public int day() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
    public int hour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }
    public int minute() {
        return calendar.get(Calendar.MINUTE);
    }
    public int second() {
        return calendar.get(Calendar.SECOND);
    }
    public int weekDay() {
        // Calendar numbers days from SUNDAY = 1 to SATURDAY = 7, so a Monday gives 2.
        return calendar.get(Calendar.DAY_OF_WEEK);
    }
    public String weekDayName() {
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }
    /**
     * Packs the hour and minute into one number for easy comparison: 9:05 gives 9 * 100 + 5 = 905,
     * and 23:59 gives 2359.
     */
    public int hhmm() {
        return hour() * 100 + minute();
    }

    public int length(String str) {
        // A null string counts as length 0 instead of throwing.
        return str != null ? str.length() : 0;
    }

    public String lastSpeech() {
        return lastSpeechText;
    }

    public void setLastSpeech(String speech) {
        lastSpeechText = speech;
    }

    public String lastSentence() {
        return lastSentenceText;
    }

    public String lastCleanedSentence() {
        return lastCleanedSentenceText;
    }

    public int nbOfMatch() {
        return matchCount;
    }

    public void setNbOfMatch(int nbMatch) {
        matchCount = nbMatch;
    }

    public void setLastSentence(String lastSentence, String lastCleanedSentence) {
        // A null or empty sentence is ignored and both stored values stay as they were; the
        // cleaned text is only stored together with a non-empty sentence and is not checked
        // itself.
        if (lastSentence != null && lastSentence.length() > 0) {
            lastSentenceText = lastSentence;
            lastCleanedSentenceText = lastCleanedSentence;
        }
    }

    public int nbOfSentence() {
        return sentenceCount;
    }

    public void setNbOfSentence(int nbSentence) {
        sentenceCount = nbSentence;
    }


    /**
     * The device whose message started the running actions; the local device until one arrives.
     */
    public FirebaseMsgService.CallerDevice callerDevice() {
        return callerDevice;
    }

    public void setCallerDevice(FirebaseMsgService.CallerDevice callerDevice) {
        this.callerDevice = callerDevice;
    }

    /**
     * "latitude,longitude" of the last RefreshLastLocation action, empty before one.
     */
    public String lastLocation() {
        return lastLocationText;
    }

    public void setLastLocation(String lastLocation) {
        lastLocationText = lastLocation;
    }

    public String httpGetResult() {
        return httpGetResultText;
    }

    public void setHttpGetResult(String httpGetResult) {
        httpGetResultText = httpGetResult;
    }

    public String urlEncode(String param) {
        try {
            // Encodes as HTML form data, so "a b&c" becomes "a+b%26c"; every Java platform
            // supports UTF-8, and if the encoding were refused the text would be returned
            // unencoded.
            param = URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //ignore;
        }
        return param;
    }

    public JsonNode jsonParse(String param) {
        return JsonUtil.readTree(param);
    }

    public void resetTime() {
        // Takes a new snapshot; without this call, year() through hhmm() keep reporting the moment
        // of construction or of the previous reset.
        calendar = getNow();
    }

    public Map<String, String> getPredefinedFunctionStatus(){
        // LinkedHashMap keeps the entries in the order they are put, so a listing shows them in
        // this order; numbers are turned into text by concatenating with "".
        Map<String, String> result = new LinkedHashMap<String, String>();
        result.put("system.lastSpeech()", lastSpeech());
        result.put("system.lastSentence()", lastSentence());
        result.put("system.lastCleanedSentence()", lastCleanedSentence());
        result.put("system.nbOfMatch()", nbOfMatch() + "");
        result.put("system.nbOfSentence()", nbOfSentence() + "");
        result.put("system.httpGetResult()", httpGetResult());
        result.put("system.time()", time() + "");
        result.put("system.year()", year() + "");
        result.put("system.month()", month() + "");
        result.put("system.monthName()", monthName() + "");
        result.put("system.day()", day() + "");
        result.put("system.hour()", hour() + "");
        result.put("system.minute()", minute() + "");
        result.put("system.second()", second() + "");
        result.put("system.weekDay()", weekDay() + "");
        result.put("system.weekDayName()", weekDayName() + "");
        result.put("system.hhmm()", hhmm() + "");
        result.put("system.name()", name() + "");
        // The last two entries show what toLabel and first produce for a fixed sample text.
        result.put("system.toLabel(\"a roller shutter, a roller\")", toLabel("a roller shutter, a roller"));
        result.put("system.first(\"a roller shutter, a roller\")", first("a roller shutter, a roller"));
        return result;
    }

    public String toLabel(String str) {
        return TextUtil.toKey(str);
    }

    public String first(String str) {
        return TextUtil.firstSegment(str);
    }

    public String name() {
        // Looked up through the platform settings on every call, so a changed home name is seen at
        // once.
        return Platform.getInstance().getSettingsProvider().getSettings().getJarvisHomeName();
    }

    public String random(String str) {
        return str;
    }

    public String ssid() {
        return "";
    }

}
