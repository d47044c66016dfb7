package cn.galvivo.util;

import cn.galvivo.ormlite.dao.LrcInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an LRC lyric file: the [ti:], [ar:], [al:] and [by:] tags, and each "[mm:ss.xx]text" line
 * (a line may carry several times).
 */
public class LrcParser {
    private static final Pattern TIME = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?]");

    public LrcInfo parse(String path) throws IOException {
        LrcInfo info = new LrcInfo();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                parseLine(line.trim(), info);
            }
        } finally {
            reader.close();
        }
        return info;
    }

    private static void parseLine(String line, LrcInfo info) {
        if (line.startsWith("[ti:")) {
            info.setTitle(tagValue(line));
        } else if (line.startsWith("[ar:")) {
            info.setArtist(tagValue(line));
        } else if (line.startsWith("[al:")) {
            info.setAlbum(tagValue(line));
        } else if (line.startsWith("[by:")) {
            info.setBySomeBody(tagValue(line));
        } else {
            Matcher m = TIME.matcher(line);
            int textStart = 0;
            java.util.List<Long> times = new java.util.ArrayList<>();
            while (m.find() && m.start() == textStart) {
                times.add(toMillis(m.group(1), m.group(2), m.group(3)));
                textStart = m.end();
            }
            String text = line.substring(textStart);
            for (Long time : times) {
                info.getInfos().put(time, text);
            }
        }
    }

    private static String tagValue(String line) {
        int end = line.lastIndexOf(']');
        return line.substring(4, end > 4 ? end : line.length()).trim();
    }

    /**
     * "01:02.5" is 62500 ms, "01:02.05" 62050 ms, "01:02.005" 62005 ms.
     */
    static long toMillis(String min, String sec, String fraction) {
        long ms = Long.parseLong(min) * 60000 + Long.parseLong(sec) * 1000;
        if (fraction != null) {
            String f = (fraction + "00").substring(0, 3);
            ms += Long.parseLong(f);
        }
        return ms;
    }
}
