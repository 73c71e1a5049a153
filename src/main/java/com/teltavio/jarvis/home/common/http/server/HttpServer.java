/*
 * Listens on one TCP port and hands each accepted connection to a new HttpRequestThread, which
 * finds HttpApi handlers through the map and list filled by registerApi. start binds the socket
 * and launches a single accept loop thread; stop sets the stopped flag and closes the socket,
 * making a blocked accept throw so the loop ends without restarting. Any other accept failure
 * while running triggers restart, a stop followed by start. A Wi-Fi lock is held from a successful
 * start until stop.
 */
package com.teltavio.jarvis.home.common.http.server;

import android.content.Context;

import com.teltavio.jarvis.home.common.feedback.FileLogger;
import com.teltavio.jarvis.home.common.feedback.WakeLockUtil;
import com.teltavio.jarvis.home.common.util.net.IpAddressProvider;
import com.teltavio.jarvis.home.common.feedback.net.http.server.api.HttpApi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HttpServer {

    private int port;
    private Context context;
    private FileLogger logger;

    private Thread thread;
    private ServerSocket serverSocket;
    /**
     * Volatile because the accept thread reads it while stop and start write it from other
     * threads; it separates real errors from the exception caused by closing the socket.
     */
    private volatile boolean stopped = false;

    private Map<String, HttpApi> apiMap;
    private List<HttpApi> apiList;

    public HttpServer(Context context, int port) {
        this.context = context;
        this.port = port;
        this.logger = new FileLogger(context, "HttpServer");
        this.apiMap = new HashMap<>();
        this.apiList = new LinkedList<>();
    }

    /**
     * The map, keyed by name, serves dispatch and the list, in registration order, serves the help
     * page; a second api with the same name replaces the first in the map but both stay in the
     * list.
     */
    public void registerApi(HttpApi api){
        apiMap.put(api.getName(), api);
        apiList.add(api);
    }

    /**
     * Stop the Http server : Close the listening socket and interrupt the Thread.
     */
    synchronized public void stop() {
        this.stopped = true;
        // Closing the server socket unblocks accept, and the flag set just before keeps the loop
        // from restarting.
        if (this.thread != null) {
            try {
                if (this.serverSocket != null) this.serverSocket.close();
            } catch (Exception e) {e.printStackTrace();}
            this.thread.interrupt();
        }
        this.thread = null;
        this.serverSocket = null;
        WakeLockUtil.setWifiLockHeld(context, false);
        this.logger.log(FileLogger.Level.INFO, "Stop");
    }

    /**
     * starts the ServerThread; throws when the port can't be bound
     */
    synchronized public void start() throws IOException {
        this.stopped = false;
        this.logger.log(FileLogger.Level.INFO, "Start on port: " + port);
        try {
            this.serverSocket = new ServerSocket();
            // Reuse address lets a restart bind the port again right after the old socket closes;
            // timeout 0 lets accept block without limit.
            this.serverSocket.setReuseAddress(true);
            this.serverSocket.setSoTimeout(0);
            this.serverSocket.bind(new InetSocketAddress(port));
            this.thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!HttpServer.this.stopped) {
                            Socket socket = HttpServer.this.serverSocket.accept();
                            if (socket != null) {
                                HttpRequestThread http = new HttpRequestThread(HttpServer.this.context, HttpServer.this.port, socket, HttpServer.this);
                                http.setName("HttpResponseThread");
                                http.start();
                            }
                        }
                    } catch (Exception e) {
                        // A failure after stop is the expected result of closing the socket and is
                        // ignored; otherwise the server is rebuilt on the same port.
                        if (!HttpServer.this.stopped) {
                            logger.log(FileLogger.Level.ERROR, "Network error", e);
                            try{
                                HttpServer.this.restart();
                            } catch (IOException ie){
                                logger.log(FileLogger.Level.ERROR, "Network error", ie);
                            }
                        }
                    }
                }
            });
            this.thread.setName("HttpServerThread");
            this.thread.start();
            WakeLockUtil.setWifiLockHeld(context, true);
        } catch (IOException e) {
            // On a bind failure the socket is closed and the error passed up; no thread starts and
            // the Wi-Fi lock is not taken.
            if (this.serverSocket != null) this.serverSocket.close();
            throw e;
        }
    }

    private void restart() throws IOException {
        stop();
        start();
    }

    /**
     * @return an Address (ip:port) where this server is
     */
    public String getAddress() {
        String localhost = IpAddressProvider.getIpAddress();
        if (localhost == null || localhost.length() == 0)
            localhost = "127.0.0.1";
        return localhost + ":" + this.port;
    }

    public Map<String, HttpApi> getApiMap() {
        return apiMap;
    }

    public List<HttpApi> getApiList() {
        return apiList;
    }
}
