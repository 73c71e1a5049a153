/*
 * Text helpers that turn stack traces and UTF-8 streams into strings, and normalize phrases by
 * stripping accents, whitespace and punctuation into comma-separated segments and uppercase keys.
 */
package com.teltavio.jarvis.home.common.feedback;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.text.Normalizer;
import java.util.regex.Pattern;

public class TextUtil {

    private static Pattern DIACRITICS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    private static Pattern WHITESPACE = Pattern.compile("\\s+");
    /**
     * Matches one ASCII punctuation character, or a tab, newline, vertical tab, form feed or
     * carriage return.
     */
    private static Pattern PUNCTUATION = Pattern.compile("(\\p{Punct}|\\t|\\n|\\x0B|\\f|\\r)");

    public static String stackTraceToString(Throwable t) {
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        t.printStackTrace(pw);
        return writer.toString();
    }

    /**
     * Decodes UTF-8 in 1024-char chunks until read returns -1; the stream is not closed here.
     */
    public static String readStream(InputStream input) throws IOException {
        char[] buffer = new char[1024];
        StringBuilder sb = new StringBuilder();
        Reader reader = new InputStreamReader(input, "UTF-8");
        int read = 0;
        while ((read = reader.read(buffer, 0, buffer.length)) >= 0) {
            sb.append(buffer, 0, read);
        }
        return sb.toString();
    }

    /**
     * NFD splits an accented letter into a base letter plus a combining mark, and the mark is then
     * removed: Café becomes Cafe.
     */
    public static String stripAccents(String in) {
        String normalized = Normalizer.normalize(in, Normalizer.Form.NFD);
        return DIACRITICS.matcher(normalized).replaceAll("");
    }

    public static String collapseWhitespace(String in) {
        return WHITESPACE.matcher(in).replaceAll(" ");
    }

    public static String stripPunctuation(String in) {
        return PUNCTUATION.matcher(in).replaceAll(" ");
    }

    /**
     * Order matters: whitespace becomes _ before punctuation does, and _ itself matches \p{Punct}.
     * "Élan vital, x" gives ELAN_VITAL; "a - b" becomes a_-_b, then A___B.
     */
    public static String toKey(String input) {
        if (input == null) {
            return null;
        }
        input = firstSegment(input).trim();
        input = stripAccents(input);
        input = WHITESPACE.matcher(input).replaceAll("_");
        input = PUNCTUATION.matcher(input).replaceAll("_");
        input = input.toUpperCase();
        return input;
    }

    /**
     * Uses the second part when the first is blank: ",foo,bar" gives foo.
     */
    public static String firstSegment(String in) {
        if (in == null) {
            return null;
        }
        String[] parts = in.split(",");
        String part = parts[0].trim();
        if (part.length() == 0 && parts.length > 1) {
            part = parts[1].trim();
        }
        return part;
    }

    /**
     * The index wraps around the parts: for "a,b,c", segment 4 gives 4 % 3 = 1, so b.
     */
    public static String segmentAt(String in, int segment) {
        if (in == null) {
            return null;
        }
        String[] parts = in.split(",");
        return parts[segment % parts.length].trim();
    }
}
