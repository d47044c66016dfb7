package cn.galvivo.util.lyricsparser;

import cn.galvivo.util.lyricsparser.model.LyricsInfo;

import java.io.File;

/**
 * Plain-text lyrics without times: each non-empty line is given four seconds, one after another,
 * its characters sharing them evenly.
 */
public class FourthFormatParser extends LyricsParserBase implements LyricsReader {
	private static final int LINE_MS = 4000;

	@Override
	public boolean supportsExtension(String ext) {
		return "txt".equalsIgnoreCase(ext);
	}

	@Override
	public LyricsInfo parse(File file) throws Exception {
		LyricsInfo info = new LyricsInfo();
		int time = 0;
		for (String raw : readLines(file)) {
			String line = raw.trim();
			if (line.isEmpty() || parseTag(line, info)) continue;
			info.addLine(buildEvenLine(time, LINE_MS, line));
			time += LINE_MS;
		}
		return info;
	}
}
