/*
 * Performs a blocking HTTP request and returns the response body as text. execute first calls
 * openConnection, which adds Basic auth, turns off caching, sets the hostname verifier for HTTPS
 * and calls the overridable configure. Then readResponse sets the timeouts, calls the overridable
 * writeBody and reads the reply. The base class sends a GET with no body, and subclasses change
 * only the two hooks.
 */
package com.teltavio.jarvis.home.common.feedback.http;

import android.util.Log;

import com.google.android.vending.licensing.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpTextRequest {
    private static final String logTag = HttpTextRequest.class.getSimpleName();
    private URL url;
    private int timeoutMillis;
    private String username;
    private String password;
    /**
     * Passes every check to the platform's default verifier.
     */
    private HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
        }
    };

    public HttpTextRequest(String rawUrl, int timeoutMillis, String username, String password) throws MalformedURLException {
        this.url = new URL(rawUrl);
        this.timeoutMillis = timeoutMillis;
        this.username = username;
        this.password = password;
    }

    public String execute() throws IOException {
        HttpURLConnection urlConnection = openConnection();
        return readResponse(urlConnection);
    }

    public HttpURLConnection openConnection() throws IOException {
        String authString = null;
        // setFollowRedirects is a static setting, so it applies to every HttpURLConnection in the
        // process and not just this one.
        HttpURLConnection.setFollowRedirects(true);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        HttpURLConnection.setFollowRedirects(true);
        // The Authorization header is added only when both username and password are non-null; it
        // carries the Base64 of "username:password".
        if (username != null && password != null) {
            String creds = username + ":" + password;
            authString = "Basic " + Base64.encode(creds.getBytes());
            urlConnection.setRequestProperty("Authorization", authString);
        }
        urlConnection.setUseCaches(false);

        if (urlConnection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) urlConnection).setHostnameVerifier(hostnameVerifier);
        }

        configure(urlConnection);
        return urlConnection;
    }

    public void configure(HttpURLConnection urlConnection) throws ProtocolException {
        urlConnection.setRequestMethod("GET");
    }

    private String readResponse(HttpURLConnection urlConnection) throws IOException {
        InputStream inputStream = null;
        String responseBody;
        StringBuffer buffer = new StringBuffer();
        // The timeouts take effect because they are set before writeBody or getInputStream opens
        // the connection; the read timeout is double the connect timeout, so 5000 ms gives 10000
        // ms.
        urlConnection.setConnectTimeout(timeoutMillis);
        urlConnection.setReadTimeout(timeoutMillis * 2);

        writeBody(urlConnection);

        try {
            // Read the response
            inputStream = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            String separator = "";
            // Lines are joined with "\n" and no trailing newline, so a reply of "a\r\nb\r\n"
            // becomes "a\nb". The reader uses the platform default charset.
            while ((line = in.readLine()) != null) {
                buffer.append(separator).append(line);
                separator = "\n";
            }
            responseBody = buffer.toString();
        } catch (IOException e) {
            Log.e("error", e.toString());
            // Read errors are logged and rethrown, while an error closing the stream is only
            // logged.
            throw e;
        } finally {
            // Close the stream.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.i(logTag, "Error closing InputStream");
                }
            }
        }
        return responseBody;
    }

    protected void writeBody(HttpURLConnection urlConnection) throws IOException {
    }

}
