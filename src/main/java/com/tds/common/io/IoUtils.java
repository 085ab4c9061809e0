/*
 * Copies bytes from an input stream into a file, another stream or a string, using the same 8 KB
 * read-write loop each time, and closes resources without throwing. The file copy methods open and
 * close only the output, so the caller owns the input stream and must close it.
 */
package com.tds.common.io;

import com.tds.common.log.Logger;
import com.tds.common.log.ThrowableWrapper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {
    private static final String TAG = "a";
    private static final Logger LOG = Logger.getLogger("common_log");

    /**
     * Null is ignored, and an IOException from close is logged to common_log instead of rethrown,
     * so cleanup in a finally block cannot hide an earlier exception.
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final IOException e) {
                LOG.log(TAG, new ThrowableWrapper(e));
            }
        }
    }


    public static void copyToFile(final InputStream input, final File file) throws IOException {
        // Passes append false, so an existing file is truncated and overwritten.
        copyToFileAppend(input, file, false);
    }


    public static void copyToFileAppend(final InputStream input, final File file, final boolean append)
            throws IOException {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file, append);
            copyStream(input, output);
        } finally {
            // Runs even when opening or copying fails. If the file could not be opened, output is
            // still null here, and closeQuietly skips it.
            closeQuietly(output);
        }
    }


    public static void copyStream(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8 * 1024];
        int bytes;
        // The loop stops when read returns -1 at end of stream, and also on a read of zero bytes.
        while ((bytes = in.read(buffer)) > 0) {
            out.write(buffer, 0, bytes);
        }
    }


    public static String readToString(final InputStream input) throws IOException {
        final byte[] buffer = new byte[8 * 1024];
        final ByteArrayOutputStream output = new ByteArrayOutputStream(buffer.length);
        int bytes;
        while ((bytes = input.read(buffer)) > 0) {
            output.write(buffer, 0, bytes);
        }
        // Decodes the collected bytes with the platform default charset.
        return output.toString();
    }
}
