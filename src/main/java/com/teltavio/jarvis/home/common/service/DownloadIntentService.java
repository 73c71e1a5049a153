/*
 * Runs one HTTP request per received intent on the IntentService worker thread, which handles
 * intents one after another. The intent extras choose GET or POST, the URL, the credentials, the
 * timeout and, for POST, the headers and body. The outcome is stored in a DownloadResult and, when
 * the intent names a result id, put into the matching pending entry of ResultRegistry and
 * completed so that a waiting caller can pick it up.
 */
package com.teltavio.jarvis.home.common.service;

import android.app.IntentService;
import android.content.Intent;

import com.teltavio.jarvis.home.common.feedback.FileLogger;
import com.teltavio.jarvis.home.common.feedback.IntentFormatter;
import com.teltavio.jarvis.home.common.feedback.http.HttpPostRequest;
import com.teltavio.jarvis.home.common.feedback.http.HttpTextRequest;

import java.net.MalformedURLException;

public class DownloadIntentService extends IntentService {

    private static final String logTag = DownloadIntentService.class.getSimpleName();

    public static final String downloadResultAction = DownloadIntentService.class.getName() + "." + "EVENT_DOWNLOAD_RESULT";

    public static int statusIdle = 0;
    public static int statusRunning = 1;
    public static int statusFinished = 2;
    private FileLogger logger = new FileLogger(this, "DownloadIntentService");

    public DownloadIntentService() {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        Thread.currentThread().setName("DownloadIntentService Thread");

        logger.log(FileLogger.Level.DEBUG, "Receive: " + IntentFormatter.describeIntent(intent));

        // -1 means no caller is waiting, and the result is then discarded after logging.
        int resultId = intent.getIntExtra("DOWNLOAD_URL_RESULT_RDV_ID_CODE", -1);

        // The extra is given in seconds with a default of 20, so the request timeout becomes 20 *
        // 1000 = 20000 ms.
        int timeoutMilliSec = 1000 * intent.getIntExtra("DOWNLOAD_URL_TIMEOUT_PARAM", 20);

        DownloadResult result = new DownloadResult();

        try {
            String url = intent.getStringExtra("DOWNLOAD_URL_PARAM");
            String urlType = intent.getStringExtra("DOWNLOAD_URL_TYPE");
            String userParam = intent.getStringExtra("DOWNLOAD_URL_HTTP_USER_PARAM");
            String passwordParam = intent.getStringExtra("DOWNLOAD_URL_HTTP_PASSWORD_PARAM");

            // GET is the default when no type is given
            HttpTextRequest request = null;
            if (urlType == null || urlType.equals("GET")) {
                request = new HttpTextRequest(url, timeoutMilliSec, userParam, passwordParam);
            } else if (urlType.equals("POST")) {
                String requestProperties = intent.getStringExtra("DOWNLOAD_URL_HTTP_HEADERPROPERTIES_PARAM");
                String content = intent.getStringExtra("DOWNLOAD_URL_HTTP_CONTENT_PARAM");
                request = new HttpPostRequest(url, timeoutMilliSec, userParam, passwordParam,
                        requestProperties, content);
            } else {
                // An unknown type is thrown here and caught below, so it ends up as an error in
                // the result, like a failed request.
                throw new IllegalArgumentException("Unknown request type: " + urlType);
            }

            String httpResult = request.execute();
            result.setResult(httpResult);

        } catch (MalformedURLException e) {
            logger.log(FileLogger.Level.ERROR, e.getMessage(), e);
            result.setError(e.getMessage());
        } catch (Exception e) {
            logger.log(FileLogger.Level.ERROR, e.getMessage(), e);
            result.setError(e.getMessage());
        }

        if (resultId != -1) {
            // The value is set before complete() so that whoever waits on this entry finds it
            // filled in.
            ResultRegistry.PendingResult pendingDownloadResult = ResultRegistry.getInstance().getResult(resultId);
            pendingDownloadResult.setValue(result);
            pendingDownloadResult.complete();
        }

    }

    /**
     * On success only the result text is set; on failure only the error message, so callers can
     * check getError() to tell the two apart.
     */
    public static class DownloadResult {
        private String result;
        private String error;

        public void setResult(String httpResult) {
            this.result = httpResult;
        }

        public void setError(String errMessage) {
            this.error = errMessage;
        }

        public String getResult() {
            return result;
        }

        public String getError() {
            return error;
        }
    }
}
