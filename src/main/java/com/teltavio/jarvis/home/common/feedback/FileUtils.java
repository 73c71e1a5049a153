/*
 * Static helpers that read, write or copy a whole file in a single call. Each method closes the
 * streams it uses in a finally block, so they are closed even when a read or write fails.
 */
package com.teltavio.jarvis.home.common.feedback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whole-file helpers; text is read and written as UTF-8.
 */
public class FileUtils {

    public static String readFile(File file) throws IOException {
        InputStream input = new FileInputStream(file);
        try {
            return TextUtil.readStream(input);
        } finally {
            input.close();
        }
    }

    public static void writeFile(String content, File file) throws IOException {
        OutputStream output = new FileOutputStream(file);
        try {
            // The whole string is encoded and then written in one call. FileOutputStream truncates
            // any existing file first.
            output.write(content.getBytes("UTF-8"));
        } finally {
            output.close();
        }
    }

    /**
     * Copies the stream into the file and closes the stream.
     */
    public static void copyStream(InputStream input, File file) throws IOException {
        OutputStream output = new FileOutputStream(file);
        try {
            // Copies in chunks of 4096 bytes until read returns -1. A read that returns 0 simply
            // loops again.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
        } finally {
            output.close();
            input.close();
        }
    }

    public static void copyFile(File source, File destination) throws IOException {
        // The input stream opened here is closed by copyStream. An existing destination file is
        // overwritten.
        copyStream(new FileInputStream(source), destination);
    }
}
