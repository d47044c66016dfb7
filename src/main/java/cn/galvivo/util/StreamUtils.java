/*
 * Copies bytes from one stream or file to another in 4096-byte chunks and reports how many were
 * copied. copyFile opens buffered streams and hands them to copyStream, which closes both.
 */
package cn.galvivo.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamUtils {

    /**
     * The destination is created or truncated by FileOutputStream before copying.
     */
    public static int copyFile(File fSrc, File fDest) throws IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(fSrc));
        OutputStream os = new BufferedOutputStream(new FileOutputStream(fDest));
        return copyStream(is, os);
    }

    public static int copyStream(InputStream in, OutputStream out) throws IOException {
        int total = 0;
        // Read or write errors propagate, but only after the finally block closes both streams;
        // errors while closing are ignored.
        try {
            byte[] buf = new byte[4096];
            int read;
            while (-1 != (read = in.read(buf))) {
                out.write(buf, 0, read);
                total += read;
            }
            out.flush();
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
            }
            try {
                out.close();
            } catch (IOException ignore) {
            }
        }
        return total;
    }
}
