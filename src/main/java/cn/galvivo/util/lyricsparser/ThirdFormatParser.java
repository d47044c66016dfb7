package cn.galvivo.util.lyricsparser;

import cn.galvivo.util.lyricsparser.model.LyricsInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * QRC lyrics in text form: "[start,duration]" per line (ms), then "word(start,duration)" per word,
 * the start counted from the beginning of the song.
 */
public class ThirdFormatParser extends LyricsParserBase implements LyricsReader {
	private static final Pattern LINE = Pattern.compile("^\\[(\\d+),(\\d+)](.*)$");
	private static final Pattern WORD = Pattern.compile("([^(]*)\\((\\d+),(\\d+)\\)");

	@Override
	public boolean supportsExtension(String ext) {
		return "qrc".equalsIgnoreCase(ext);
	}

	@Override
	public LyricsInfo parse(File file) throws Exception {
		LyricsInfo info = new LyricsInfo();
		for (String raw : readLines(file)) {
			String line = raw.trim();
			if (parseTag(line, info)) continue;
			Matcher m = LINE.matcher(line);
			if (!m.matches()) continue;
			List<String> words = new ArrayList<>();
			List<Integer> intervals = new ArrayList<>();
			Matcher w = WORD.matcher(m.group(3));
			while (w.find()) {
				words.add(w.group(1));
				intervals.add(Integer.parseInt(w.group(3)));
			}
			if (!words.isEmpty()) {
				info.addLine(buildLine(Integer.parseInt(m.group(1)), words, intervals));
			}
		}
		return info;
	}
}
