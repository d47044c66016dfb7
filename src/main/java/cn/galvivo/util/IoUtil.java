package cn.galvivo.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtil {

    /**
     * Closes the stream, if any; a failure to close is printed and otherwise ignored.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the stream, if any; a failure to close is passed on.
     */
    public static void close(Closeable c) throws IOException {
        if (c != null) {
            c.close();
        }
    }
}
