/*
 * Decompresses one gzip file into a sibling file by streaming a GZIPInputStream through
 * StreamUtils.copyStream into a FileOutputStream, and reports success as a boolean. Both streams
 * are closed in the finally block on every return path.
 */
package cn.galvivo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Gzip decompression helper.
 */
public class GzipUtils {
    /**
     * Decompresses a gzip file into a file whose path has ".gz" removed.
     */
    public static boolean unzipGzipFile(File srcFile) {
        GZIPInputStream gin = null;
        FileOutputStream fout = null;
        try {
            gin = new GZIPInputStream(new FileInputStream(srcFile));
            // Removes every ".gz" in the path, not just a trailing one: "logs/a.gz" becomes
            // "logs/a", and "a.gz.bak" becomes "a.bak".
            String outPath = srcFile.getPath().replace(".gz", "");
            // A path without ".gz" would map onto itself, and opening a FileOutputStream on it
            // would truncate the source, so it is refused here; the input stream already opened is
            // still closed by finally.
            if (outPath.equals(srcFile.getPath())) {
                System.err.println("unzip err: " + srcFile.getPath());
                return false;
            }
            fout = new FileOutputStream(outPath);
            StreamUtils.copyStream(gin, fout);
        } catch (FileNotFoundException e) {
            System.err.println("unzip err: " + srcFile.getPath());
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtil.closeQuietly(gin);
            IoUtil.closeQuietly(fout);
        }
        return true;
    }
}
