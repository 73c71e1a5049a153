/*
 * Serves one accepted connection on its own thread: reads the request header, then routes by path
 * to a registered HttpApi, the API help page, the logout page, or a file under www in the app
 * assets. Each thread holds its own AuthSession; only the asset branch runs checkRequest on it,
 * and sendResponse, sendStream and sendRaw all take their status line from it through
 * buildHeaders, so the session state at write time picks the status. run closes the input stream
 * and the socket in its finally block whatever the outcome.
 */
package com.teltavio.jarvis.home.common.http.server;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.teltavio.jarvis.home.common.feedback.FileLogger;
import com.teltavio.jarvis.home.common.util.net.IpAddressProvider;
import com.teltavio.jarvis.home.common.feedback.net.http.server.api.HttpApi;
import com.teltavio.jarvis.home.v2.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class HttpRequestThread extends Thread {

    /**
     * MIME types that run sends through sendRaw instead of sendStream; all four also come out of
     * the mimeTypes table.
     */
    private static final Set<String> fontMimeTypes = new HashSet<>();
    /**
     * Fallback table keyed by the suffix including its dot, consulted by guessMimeType only when
     * URLConnection has no match.
     */
    private static final Map<String, String> mimeTypes = new HashMap<>();

    static {
        mimeTypes.put(".js", "text/javascript");
        mimeTypes.put(".ttf", "font/ttf");
        mimeTypes.put(".eot", "application/vnd.ms-fontobject");
        mimeTypes.put(".otf", "font/opentype");
        mimeTypes.put(".woff", "application/x-font-woff");
        mimeTypes.put(".css", "text/css");
        fontMimeTypes.add("application/x-font-woff");
        fontMimeTypes.add("font/opentype");
        fontMimeTypes.add("application/vnd.ms-fontobject");
        fontMimeTypes.add("font/ttf");
    }

    private Socket socket;
    private FileLogger logger;

    private HttpServer server;
    private Context context;

    private int port;

    /**
     * Read by buildHeaders for every status line the send methods write on this connection.
     */
    private AuthSession session;

    public HttpRequestThread(Context context, int port, Socket socket, HttpServer server) {
        super();
        this.port = port;
        this.socket = socket;
        this.context = context;
        this.server = server;
        this.logger = new FileLogger(context, "HttpResponseThread");
        this.session = new AuthSession(context, this);
    }


    public void run() {

        InputStream in = null;
        StringTokenizer st = null;
        String request = null;

        try {
            in = new BufferedInputStream(socket.getInputStream());

            // An empty string means the client closed before sending anything; routing is then
            // skipped and the socket is just closed.
            request = readHeader(in);

            if (request != null && request.length() != 0) {
                // Tokens split on whitespace, so the first is the method and the second the path
                // with its query, for example GET and /jarvis?action=x.
                st = new StringTokenizer(request);
                String method = st.nextToken();
                String path = st.nextToken();
                // Set before routing so the API, help and logout replies get a 200 status line
                // from buildHeaders; the asset branch recomputes it with checkRequest.
                session.authenticate();

                // Other methods get no reply; the finally block just closes the socket.
                if (method.equals("GET") || method.equals("POST")) {

                    // The action parameter selects the api from the server's map; an unknown
                    // action gets an error page naming it, HTML-encoded because it comes from the
                    // client, and handle runs only when checkApiKey accepts the params.
                    if (path.startsWith("/jarvis?")) {

                        Map<String, String> params = parseQuery(path);
                        String apiType = params.get("action");

                        if (apiType != null) {
                            HttpApi api = server.getApiMap().get(apiType);
                            if (api != null) {
                                if (api.checkApiKey(this, socket, params)) {
                                    api.handle(this, request, socket, in, params);
                                }
                            } else {
                                sendResponse(socket, TextUtils.htmlEncode(apiType), context.getString(R.string.httpApiInvalidAction, TextUtils.htmlEncode(apiType)));
                            }
                        } else {
                            sendResponse(socket, context.getString(R.string.httpApiMissingAction), context.getString(R.string.httpApiMissingAction));
                        }
                    } else if (path.equals("/api")) {
                        sendResponse(socket, "", buildApiHelp());
                    } else if (path.equals("/logout.html")) {
                        sendResponse(socket, "",   "<html><body><b>Authentication Failed.</b><br><br> You can find/change the User/Password in the Application/Network Settings<br><br><a href='/index.html'>Click here to Log in</a></body></html>");
                    } else {

                        session.checkRequest(request);
                        if (session.isAuthenticated()) {
                            AssetManager assets = context.getAssets();
                            // The request path maps into the assets under www with any query cut
                            // off and the bare root served as index.html; /app.js?v=2 becomes
                            // www/app.js.
                            String fileName = ("www" + path);
                            int query = fileName.indexOf("?");
                            if (query != -1) {
                                fileName = fileName.substring(0, query);
                            }
                            if (fileName.equals("www/"))
                                fileName = "www/index.html";
                            String mimeType = guessMimeType(fileName);

                            try {
                                InputStream entry = new BufferedInputStream(assets.open(fileName));
                                if (fontMimeTypes.contains(mimeType)) {
                                    sendRaw(socket, mimeType, entry);
                                } else {
                                    sendStream(socket, mimeType, entry);
                                }
                                entry.close();
                            } catch (FileNotFoundException e) {
                                logger.log(FileLogger.Level.WARN, "File not found " + fileName);
                                // Written by hand with its own 404 status line, so no session
                                // headers are sent here.
                                PrintWriter pw = new PrintWriter(new BufferedOutputStream(socket.getOutputStream()), true);
                                pw.println("HTTP/1.0 404 Not Found\r\ncontent-type: text/html\r\n\r\n<html><head></head><body>" + TextUtils.htmlEncode(fileName) + " not found</body></html>\n");
                                pw.close();
                            } catch (IOException e) {
                                logger.log(FileLogger.Level.ERROR, "Error while sending file", e);
                                sendResponse(socket, "Error", e.getMessage());
                            }
                        } else {
                            sendResponse(socket, "", "<html><body><b>Authentication Failed.</b><br><br> You can find/change the User/Password in the Application/Network Settings<br><br><a href='/index.html'>Click here to Log in</a></body></html>");
                        }
                    }
                }
            }
        } catch (Throwable t) {
            logger.log(FileLogger.Level.ERROR, "Error while process request", t);
            try {
                t.printStackTrace(new PrintWriter(new BufferedOutputStream(socket.getOutputStream()), true));
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {

                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the request header up to the second line feed in a row (the empty line ending it).
     */
    private String readHeader(InputStream in) throws IOException {
        StringBuilder lines = new StringBuilder();
        // count tracks line feeds since the last character other than CR or LF; a CR leaves it
        // unchanged, so both \n\n and \r\n\r\n end the header, while any other character starts
        // over. End of stream also stops reading and returns what was read.
        int count = 0;
        do {
            int c = in.read();
            if (c != -1) {
                char aChar = (char) c;
                lines.append(aChar);
                if (aChar == '\n' || aChar == '\r') {
                    if (aChar == '\n' && ++count == 2) {
                        break;
                    }
                } else {
                    count = 0;
                }
            } else {
                break;
            }
        } while (true);
        return lines.toString();
    }

    /**
     * Strips the /jarvis? prefix and decodes each name=value pair; parts without '=' or with
     * nothing after it are skipped, the value keeps everything after the first '=', so a=b=c maps
     * a to b=c, and a repeated name keeps its last value.
     */
    private Map<String, String> parseQuery(String request) throws UnsupportedEncodingException {
        String q_param = request.replaceFirst("/jarvis\\?", "");
        Map<String, String> params = new HashMap<String, String>();
        for (String param : q_param.split("&")) {
            String pair[] = param.split("=");
            if (pair.length >= 2) {
                String name = URLDecoder.decode(pair[0], "UTF-8");
                String value = URLDecoder.decode(param.substring(pair[0].length() + 1), "UTF-8");
                params.put(name, value);
            }
        }
        return params;
    }

    /**
     * Tries URLConnection's name table first; failing that, a name with a dot uses the suffix
     * table and a name without one becomes text/plain. If still unknown, Android's MimeTypeMap by
     * extension and then URLConnection's file name map are tried, and null comes back when none
     * match. For a.woff with no URLConnection match, the suffix .woff yields
     * application/x-font-woff.
     */
    public static String guessMimeType(String fileName) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        if (type == null) {
            int pos = fileName.lastIndexOf(".");
            if (pos != -1) {
                String suffix = fileName.substring(pos);
                type = mimeTypes.get(suffix);
            } else {
                type = "text/plain";
            }
        }
        if (type == null) {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileName);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            if(type == null)
                type = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        }
        return type;
    }


    private String buildApiHelp() {
        String result = "";
        String address = IpAddressProvider.getIpAddress();
        if (address == null)
            address = "127.0.0.1";
        for (HttpApi api : server.getApiList()) {
            if (!api.isEnabled())
                continue;
            String link = "http://" + address + ":" + port + "/jarvis?" + HttpApi.getQueryPrefix() + "&action=" + api.getName();
            String examples;
            if (api.getExamples() != null) {
                String[] splits = api.getExamples().split("\n");
                examples = "";
                for (String spl : splits) {
                    if (spl.trim().length() == 0)
                        continue;
                    examples += "<a target='" + api.getName() + "' href=" + link + "&" + spl + "> " + link + "&" + spl + " </a><br/>";
                }
            } else {
                examples = "<a target='" + api.getName() + "' href = " + link + "> " + link + " </a>";
            }
            result += "<li><b>" + api.getName() + ":</b> " + api.getDescription() + "<br><u>" + context.getString(R.string.examples) + ":</u><br>" + examples + "</li><br/><br/>";
        }
        return result;
    }


    /**
     * Writes the session status line and headers, a blank line and the page; closing the writer
     * closes the socket's stream and with it the socket, so a connection gets one response.
     */
    public void sendResponse(Socket socket, String title, String response) {
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new BufferedOutputStream(socket.getOutputStream()), true);
            pw.print(buildHeaders(this, "text/html"));
            pw.println("");
            pw.println(HttpRequestThread.buildHtmlPage(title, response));
            pw.flush();
            pw.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Copies the stream byte by byte after the headers and blank line; on an IOException the stack
     * trace is printed into the same output, and the output is flushed and closed in every case.
     */
    public void sendStream(Socket socket, String type, InputStream stream) {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(socket.getOutputStream());
            out.write(buildHeaders(this, type).getBytes("UTF-8"));
            out.write("\r\n".getBytes("UTF-8"));
            BufferedInputStream buffered = new BufferedInputStream(stream);
            int data = buffered.read();
            while (data != -1) {
                out.write(data);
                data = buffered.read();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace(new PrintWriter(out));
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

    }

    /**
     * Copies in 512-byte chunks, flushing after each so the client sees data as it arrives, then
     * closes outStream when input ends or fails; the input stream is left open.
     */
    public void pipe(BufferedOutputStream outStream, InputStream in) {
        try {
            byte[] buffer = new byte[512];
            int count = in.read(buffer);
            while (count != -1) {
                outStream.write(buffer, 0, count);
                outStream.flush();
                count = in.read(buffer);
            }
        } catch (Exception e) {
            e.printStackTrace(new PrintWriter(outStream));
        } finally {
            if (outStream != null) {
                try {
                    outStream.flush();
                    outStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    /**
     * Same layout as sendStream but reads the given stream directly and writes nothing more when
     * an IOException occurs.
     */
    public void sendRaw(Socket socket, String type, InputStream stream) {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(socket.getOutputStream());
            out.write(buildHeaders(this, type).getBytes("UTF-8"));
            out.write("\r\n".getBytes("UTF-8"));
            int data = stream.read();
            while (data != -1) {
                out.write(data);
                data = stream.read();
            }
        } catch (IOException e) {

        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException ioe) {

                }
            }
        }
    }

    /**
     * The status line comes from the session and may carry a Set-Cookie or Location header;
     * callers append the blank line that ends the header block.
     */
    public static String buildHeaders(HttpRequestThread thread, String type){
        return thread.getSession().buildAuthResponse() +
                "content-type: " + type + "\r\n" +
                "Cache-Control: no-cache, no-store, must-revalidate\r\n" +
                "Expires: 0\r\n" +
                "Pragma: no-cache\r\n";
    }

    /**
     * Fixed 500 status; unlike buildHeaders it carries no session status line or cookie.
     */
    public static String buildServerErrorHeaders(HttpRequestThread thread){
        return "HTTP/1.0 500 Internal Server Error\r\n" +
                "content-type: " + "text/plain" + "\r\n" +
                "Cache-Control: no-cache, no-store, must-revalidate\r\n" +
                "Expires: 0\r\n" +
                "Pragma: no-cache\r\n";
    }

    /**
     * title and content go in without escaping; run encodes the client-supplied action name before
     * passing it.
     */
    public static String buildHtmlPage(String title, String content) {
        return "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /></head><body><h1>" + title + "</h1><br/>" + content + "</body></html>";
    }

    /**
     * Scans header lines only, stopping at the first empty line, and returns the rest of the first
     * line containing header anywhere in it, or null; with header "Cookie: " the line Cookie:
     * JSID=abc yields JSID=abc. The match is case-sensitive.
     */
    public static String findHeaderValue(String request, String header) {
        String value = null;
        BufferedReader reader = new BufferedReader(new StringReader(request));
        try {
            String line;
            do {
                line = reader.readLine();
                if (line == null || line.length() == 0)
                    break;
                if (line.indexOf(header) > -1) {
                    value = line.substring(line.indexOf(header) + header.length(), line.length());
                    break;
                }
            } while (true);
        } catch (IOException ioe) {

        }
        return value;
    }

    public AuthSession getSession() {
        return session;
    }
}
