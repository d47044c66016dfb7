package cn.galvivo.util.lyricsparser;

import cn.galvivo.util.lyricsparser.model.LyricsInfo;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LRC lyrics: "[mm:ss.xx]text" lines. A line lasts until the next one starts (the last one five
 * seconds) and its characters share that time evenly.
 */
public class SecondFormatParser extends LyricsParserBase implements LyricsReader {
	private static final Pattern TIME = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?]");
	private static final int LAST_LINE_MS = 5000;

	@Override
	public boolean supportsExtension(String ext) {
		return "lrc".equalsIgnoreCase(ext);
	}

	@Override
	public LyricsInfo parse(File file) throws Exception {
		LyricsInfo info = new LyricsInfo();
		TreeMap<Integer, String> timed = new TreeMap<>();
		for (String raw : readLines(file)) {
			String line = raw.trim();
			if (parseTag(line, info)) continue;
			Matcher m = TIME.matcher(line);
			int textStart = 0;
			java.util.List<Integer> times = new java.util.ArrayList<>();
			while (m.find() && m.start() == textStart) {
				String f = m.group(3) == null ? "000" : (m.group(3) + "00").substring(0, 3);
				times.add(Integer.parseInt(m.group(1)) * 60000 + Integer.parseInt(m.group(2)) * 1000 + Integer.parseInt(f));
				textStart = m.end();
			}
			for (Integer t : times) {
				timed.put(t, line.substring(textStart));
			}
		}
		for (Map.Entry<Integer, String> e : timed.entrySet()) {
			Integer next = timed.higherKey(e.getKey());
			int duration = next == null ? LAST_LINE_MS : next - e.getKey();
			if (e.getValue().length() > 0) {
				info.addLine(buildEvenLine(e.getKey(), duration, e.getValue()));
			}
		}
		return info;
	}
}
