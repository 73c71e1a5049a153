/*
 * Decides whether one HTTP request is authorized and builds the status line and cookies that
 * answer it. checkRequest runs first: it clears the flag, then accepts either a JSID cookie
 * matching the current session id or Basic credentials matching those stored in the default shared
 * preferences, and reads the client's AUTH_CPT retry counter. buildAuthResponse then turns that
 * state into a 200, 401, 403 or 301 status line, which the owning HttpRequestThread puts at the
 * head of its responses.
 */
package com.teltavio.jarvis.home.common.http.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.nio.charset.Charset;
import java.util.UUID;

public class AuthSession {

    private HttpRequestThread owner;
    private String sessionId = null;
    private long lastAccess;
    private Context context;

    private boolean authenticated = false;
    private boolean loggedOut = false;


    private int authCounter = 0;

    AuthSession(Context context, HttpRequestThread owner){
        this.owner = owner;
        this.context = context;
    }

    public void checkRequest(String request){
        // Reset first so a result left by an earlier call or by authenticate() never carries into
        // this request.
        authenticated = false;
        String cookie = owner.findHeaderValue(request,"Cookie: ");
        if(sessionId != null && cookie != null){
            if(cookie.contains("JSID=" + sessionId)){
                authenticated = true;
                lastAccess = System.currentTimeMillis();
            }
        }


        if(cookie != null) {
            String counter = findCookie(cookie, "AUTH_CPT");
            if (counter != null) authCounter = Integer.parseInt(counter);
        }

        String basicAuth = owner.findHeaderValue(request, "Authorization: ");
        if (basicAuth != null) {
            basicAuth = basicAuth.substring("Basic".length()).trim();
            String credentials = new String(Base64.decode(basicAuth, Base64.DEFAULT), Charset.forName("UTF-8"));
            // Limit 2 splits only at the first colon, so a password may hold colons: user:a:b
            // gives user and a:b.
            String[] userpwd = credentials.split(":", 2);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String username = preferences.getString("HttpServerUserKey", "admin");
            String password = preferences.getString("HttpServerPasswordKey", "jarvis");

            if(userpwd[0].equals(username) && userpwd[1].equals(password)){
                authenticated = true;
                loggedOut = false;
                refreshSession();
            }

        }
    }

    /**
     * Returns the text between the first and second '=' of the first cookie whose name starts with
     * key, or null; AUTH_CPT=2 yields 2.
     */
    private String findCookie(String cookies, String key){
        String result = null;
        for(String cook : cookies.split("; ")){
            if(cook.startsWith(key)){
                result = cook.split("=")[1];
                break;
            }
        }
        return result;
    }

    private void refreshSession(){
        long current = System.currentTimeMillis();
        // 30 * 60 * 1000 is 1,800,000 ms, so the id is kept only while the last cookie-matched
        // request was within 30 minutes; otherwise a new random UUID replaces it.
        if(sessionId == null || (current - lastAccess) > 30 * 60 * 1000) {
            sessionId = UUID.randomUUID().toString();
        }
    }

    /**
     * Old JSID cookies stop matching once the id is cleared; loggedOut stays set until a Basic
     * login succeeds again.
     */
    public void logout(){
        this.loggedOut = true;
        this.sessionId = null;
    }


    public String buildAuthResponse(){
        String result = "";

        if(authenticated && loggedOut) {
            result = "HTTP/1.0 403 Unauthorized\r\nLocation: /logout.html\r\nContent-Type: text/html\r\n";
        } else if(authenticated){
            result = "HTTP/1.0 200 OK\r\nSet-Cookie: JSID=" + sessionId + "\r\n";
        } else {
            // Counter 0 answers 401 and sets AUTH_CPT=1, counter 1 sets 2, and at 2 the client is
            // sent to /logout.html with the counter reset to 0, so a user gets two credential
            // prompts before the redirect.
            if(authCounter < 2){
                result = "HTTP/1.1 401 Access Denied\r\nWWW-Authenticate: Basic realm=\"Jarvis Authentication\"\r\nSet-Cookie: AUTH_CPT=" + (++authCounter) + "\r\n";
            } else {
                result = "HTTP/1.1 301 Moved Permanently\r\nLocation: /logout.html\r\nContent-Type: text/html\r\nSet-Cookie: AUTH_CPT=" + 0 + "\r\n";
            }
        }
        return result;
    }

    public void authenticate(){
        this.authenticated = true;
    }

    public boolean isAuthenticated(){
        return authenticated;
    }
}
