/*
 * Logs messages to up to three places: logcat on every call, an HTML-wrapped file in app storage
 * when enabled, and one live pipe a reader can stream. The file writer, the single current sink
 * and the enabled flag are static and shared by all instances; the writer is opened lazily on the
 * first write after setEnabled(true). startSink replaces any previous sink and returns the pipe's
 * writing end, while closeLog and clearLog close or delete the file. Failures while writing the
 * file or the pipe are caught and not passed to callers.
 */
package com.teltavio.jarvis.home.common.feedback;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class FileLogger {

    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized three-argument
     * formatLine, which serializes access.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static BufferedWriter writer;
    private static LogSink sink;
    private static boolean enabled = false;
    private Context context;
    private String tag;

    public FileLogger(Context context, String tag) {
        super();
        this.context = context;
        this.tag = tag;
    }

    public static void setEnabled(boolean enabled) {
        FileLogger.enabled = enabled;
    }

    public void log(Level level, String message, Throwable t) {
        writeLog(level, message, t);
    }

    public void log(Level level, String message) {
        writeLog(level, message, null);
    }

    /**
     * The early return means a line is only formatted when the file or a sink needs it. After the
     * sink comes a second logcat entry holding the formatted line, then the file.
     */
    private void writeLog(Level level, String message, Throwable t) {

        // First log to logcat, always
        logToLogcat(level, message, t);

        if(!enabled && sink == null) {
            return;
        }

        String line;
        if(t == null) {
            line = formatLine(level, tag, message);
        } else {
            line = formatLine(level, tag, message, t);
        }

        // Locks the sink seen at this instant so lines written to one pipe do not interleave; the
        // field is read again inside because another thread may have cleared it meanwhile.
        LogSink current = sink;
        if (current != null) {
            synchronized (current) {
                if (sink != null) {
                    try {
                        if (sink.accepts(level, tag)) {
                            // The sink gets HTML-escaped text ending in <br>, whereas the file
                            // gets the raw line inside the <pre> opened by its header.
                            sink.write((TextUtils.htmlEncode(line) + "<br>").getBytes("UTF-8"));
                            sink.flush();
                        }
                    } catch (Exception e) {
                        // Any failure, such as a reader that closed its end of the pipe, drops the
                        // sink so later calls stop writing to it.
                        sink = null;
                    }
                }
            }
        }

        try {
            Log.i(tag, line);

            // Opening and writing the file share the class lock with closeLog and startSink, so
            // the writer is not closed in the middle of a write.
            synchronized (FileLogger.class) {
                if (enabled && writer == null) {
                    try {
                        // Append mode keeps earlier entries; the HTML header is appended each time
                        // the writer is opened, including after closeLog.
                        writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput("JarvisHome.log", Context.MODE_APPEND)));
                        writer.write("<html><header><meta charset=\"UTF-8\"></header><body><pre>");
                    } catch (IOException e) {
                        // A failed open leaves writer null, and the next enabled call tries again.
                        writer = null;
                    }
                }

                if (enabled && writer != null) {
                    writer.write(line);
                    writer.flush();
                }
            }
        } catch (Exception e2) {
            // Ignore
        }
    }

    /**
     * Prefixes the tag with JARVIS: and the message with the level name, so WARN with tag Net and
     * message down becomes Log.w("JARVIS: Net", "WARN => down").
     */
    private void logToLogcat(Level level, String message, Throwable t) {
        if (level == Level.DEBUG) {
            if (t == null) {
                Log.d("JARVIS: " + tag, level.name() + " => " + message);
            } else {
                Log.d("JARVIS: " + tag, level.name() + " => " + message, t);
            }
        } else if (level == Level.INFO) {
            if (t == null) {
                Log.i("JARVIS: " + tag, level.name() + " => " + message);
            } else {
                Log.i("JARVIS: " + tag, level.name() + " => " + message, t);
            }
        } else if (level == Level.WARN) {
            if (t == null) {
                Log.w("JARVIS: " + tag, level.name() + " => " + message);
            } else {
                Log.w("JARVIS: " + tag, level.name() + " => " + message, t);
            }
        } else if (level == Level.ERROR) {
            if (t == null) {
                Log.e("JARVIS: " + tag, level.name() + " => " + message);
            } else {
                Log.e("JARVIS: " + tag, level.name() + " => " + message, t);
            }
        }
    }

    /**
     * Builds one newline-terminated entry as timestamp | thread name | level | tag | message.
     */
    public synchronized static String formatLine(Level level, String tag, String message) {
        return DATE_FORMAT.format(new Date()) + " | " + Thread.currentThread().getName() + " | " + level + " | " + tag + " | " + message + "\n";
    }

    /**
     * Appends the full stack trace to the message after " => ", so it becomes part of a single
     * entry.
     */
    public static String formatLine(Level level, String tag, String message, Throwable t) {
        return formatLine(level, tag, message + " => " + TextUtil.stackTraceToString(t));
    }

    /**
     * Clearing writer makes the next enabled write reopen the file and write a fresh header.
     */
    public static synchronized void closeLog() {
        if (writer != null) {
            try {
                writer.close();
                writer = null;
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * When the log file does not exist, an in-memory HTML page with a notice is returned instead.
     */
    public static InputStream openLogStream(Context context) throws UnsupportedEncodingException {
        InputStream stream;
        try {
            stream = context.openFileInput("JarvisHome.log");
        } catch (FileNotFoundException e) {
            stream = new ByteArrayInputStream("<html><header><meta charset=\"UTF-8\"></header><body><pre>No Log File exists, you must activate it first"
                    .getBytes("UTF-8"));
        }
        return stream;
    }

    /**
     * Closes the writer first so no open handle keeps writing to the deleted file; the next
     * enabled write starts a new one.
     */
    public static void clearLog(Context context) {
        closeLog();
        context.deleteFile("JarvisHome.log");
    }

    /**
     * Only one sink exists at a time: the previous one's keep-alive thread is interrupted and its
     * pipe closed before the new one is installed. The caller must connect a PipedInputStream to
     * the returned stream and keep reading it. A write to an unconnected pipe throws IOException,
     * which drops the sink, and a full, unread pipe blocks the logging thread while it holds the
     * sink's lock.
     */
    public static PipedOutputStream startSink(Set<Level> excludedLevels, Set<String> excludedTags) {
        // The tag set is copied, so later changes by the caller do not alter filtering; the level
        // set is kept as passed.
        Set<String> excludedTagsCopy = new HashSet<>();
        excludedTagsCopy.addAll(excludedTags);

        synchronized (FileLogger.class) {
            if (sink != null) {
                try {
                    sink.stop();
                } catch (IOException e) {
                    // Ignore
                }
            }

            PipedOutputStream stream = new PipedOutputStream();
            // Periodically writes to the pipe so a closed reader is noticed
            Thread keepAlive = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            // Every 2000 ms writes an empty span, which renders nothing. A failure
                            // only ends this thread; the sink itself is dropped by writeLog when
                            // one of its own writes fails.
                            Thread.sleep(2000);
                            try {
                                stream.write("<span></span>".getBytes("UTF-8"));
                            } catch (IOException e) {
                                // Pipe closed probably
                                return;
                            }
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });

            // The keep-alive thread writes to this sink's own pipe, not to whichever sink is current.
            sink = new LogSink(excludedLevels, excludedTagsCopy, stream, keepAlive);
            keepAlive.start();
            return stream;
        }
    }

    public enum Level {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    private static class LogSink {

        private Set<Level> levels;
        private Set<String> tags;
        private PipedOutputStream stream;
        private Thread keepAlive;

        public LogSink(Set<Level> levels, Set<String> tags, PipedOutputStream stream, Thread keepAlive) {
            super();
            this.levels = levels;
            this.stream = stream;
            this.tags = tags;
            this.keepAlive = keepAlive;
        }

        /**
         * Accepts unless the level is excluded or the tag is excluded; an empty set excludes
         * nothing. With excluded levels {DEBUG} and no excluded tags, INFO from any tag passes and
         * DEBUG is dropped.
         */
        public boolean accepts(Level level, String tag) {
            return (levels.isEmpty() || !levels.contains(level)) && (tags.isEmpty() || !tags.contains(tag));
        }

        /**
         * Interrupting ends the keep-alive's sleep; closing the pipe signals end of stream to the
         * reader.
         */
        public void stop() throws IOException {
            keepAlive.interrupt();
            try {
                stream.close();
            } catch (NullPointerException e) {
                // Ignore
            }
        }

        public void write(byte[] buffer) throws IOException {
            try {
                stream.write(buffer);
            } catch (NullPointerException e) {
                // Ignore
            }
        }

        public void flush() throws IOException {
            try {
                stream.flush();
            } catch (NullPointerException e) {
                // Ignore
            }
        }
    }

}
