/*
 * Measures a file, or a whole directory tree, in bytes and converts the total to bytes, KB, MB or
 * GB rounded to two decimals. getFileSize chooses between the recursive directory walk and the
 * single-file length, then hands the byte count to formatSize. Any exception raised while
 * measuring is printed and the byte count stays at 0.
 */
package cn.galvivo.modules.short_film.util;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FileSizeUtil {
    private static final String TAG = "f";

    /**
     * 取得文件或目录大小
     *
     * @param path     文件或目录路径
     * @param showUnit 返回的大小单位 1 b，2 kb，3 mb，4 gb
     * @return 文件大小
     */
    public static double getFileSize(String path, int showUnit) {
        long blockSize = 0;
        try {
            File file = new File(path);
            if (file.isDirectory()) {
                // A directory whose listFiles() returns null throws here, and getFileSize then
                // reports 0.
                blockSize = getDirectorySize(file);
            } else {
                blockSize = getFileLength(file);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatSize(blockSize, showUnit);
    }

    /**
     * 取得文件大小，文件不存在时创建空文件
     */
    private static long getFileLength(File f) throws Exception {

        long size = 0;
        if (f.exists()) {
            try (FileInputStream fis = new FileInputStream(f)) {
                // The byte count comes from available() on a freshly opened stream rather than
                // from File.length().
                size = fis.available();
            }
        } else {
            f.createNewFile();
        }
        return size;
    }

    /**
     * 取得目录大小
     */
    private static long getDirectorySize(File f) throws Exception {
        long size = 0;
        File flist[] = f.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                // Recurses into every subdirectory, so the result is the sum of every file below
                // f.
                size = size + getDirectorySize(flist[i]);
            } else {
                size = size + getFileLength(flist[i]);
            }
        }
        return size;
    }

    /**
     * 按单位转换文件大小，保留两位小数
     */
    private static double formatSize(long fileSize, int showUnit) {
        double fileByte = 0;

        // Unit codes other than 1 to 4 match no case and return 0. Worked example: 1536 bytes with
        // unit 2 gives 1.5, formatted as "1.50" and parsed back as 1.5.
        switch (showUnit) {
            // B now
            case 1:
                // Locale.US makes the separator a '.', which Double.valueOf can parse. A zero size
                // formats as ".00", which still parses to 0.0.
                DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
                fileByte = Double.valueOf(df.format((double) fileSize));
                break;
            case 2:
                DecimalFormat df_kb = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
                fileByte = Double.valueOf(df_kb.format(fileSize / 1024d));
                break;
            // M now
            case 3:
                DecimalFormat df_mb = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
                fileByte = Double.valueOf(df_mb.format(fileSize / 1048576d));
                break;
            case 4:
                DecimalFormat df_gb = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
                fileByte = Double.valueOf(df_gb.format(fileSize / 1073741824d));
                break;
        }
        return fileByte;
    }
}
