/*
 * Shared helpers for the format parsers: readLines reads a file with the current charset, UTF-8
 * unless setCharset changed it, and parseTag moves header tags into the info's tag map. buildLine
 * and buildEvenLine turn words with per-word durations into a LyricsLineInfo whose end time is its
 * start plus their sum.
 */
package cn.galvivo.util.lyricsparser;

import cn.galvivo.util.lyricsparser.model.LyricsInfo;
import cn.galvivo.util.lyricsparser.model.LyricsLineInfo;
import cn.galvivo.util.lyricsparser.model.LyricsTagNames;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

public abstract class LyricsParserBase {

	protected Charset charset = Charset.forName("UTF-8");
	
	public void setCharset(Charset charset){
		this.charset = charset;
	}

	protected List<String> readLines(File file) throws IOException {
		return Files.readAllLines(file.toPath(), charset);
	}

	/**
	 * Takes a "[ti:...]", "[ar:...]", "[by:...]", "[offset:...]" or "[total:...]" line into the
	 * tags; false for any other line.
	 */
	protected boolean parseTag(String line, LyricsInfo info) {
		// Both the prefix and the closing bracket must match, so "[offset: -200 ]" stores "-200"
		// under OFFSET after trimming, the form LyricsParser hands to parseInt.
		String[][] tags = {{"[ti:", LyricsTagNames.TITLE}, {"[ar:", LyricsTagNames.ARTIST}, {"[by:", LyricsTagNames.BY},
				{"[offset:", LyricsTagNames.OFFSET}, {"[total:", LyricsTagNames.TOTAL}};
		for (String[] tag : tags) {
			if (line.startsWith(tag[0]) && line.endsWith("]")) {
				info.getLyricsTags().put(tag[1], line.substring(tag[0].length(), line.length() - 1).trim());
				return true;
			}
		}
		return false;
	}

	protected static LyricsLineInfo buildLine(int startTime, List<String> words, List<Integer> intervals) {
		LyricsLineInfo line = new LyricsLineInfo();
		StringBuilder text = new StringBuilder();
		int[] dis = new int[intervals.size()];
		int duration = 0;
		// The loop runs over the durations, so words needs at least as many entries; every entry
		// of words still goes into the words array.
		for (int i = 0; i < dis.length; i++) {
			text.append(words.get(i));
			dis[i] = intervals.get(i);
			duration += dis[i];
		}
		line.setStartTime(startTime);
		line.setEndTime(startTime + duration);
		line.setLineLyrics(text.toString());
		line.setLyricsWords(words.toArray(new String[0]));
		line.setWordsDisInterval(dis);
		return line;
	}

	/**
	 * A line sung evenly: each character gets an equal share of the time.
	 */
	protected static LyricsLineInfo buildEvenLine(int startTime, int duration, String text) {
		List<String> words = new java.util.ArrayList<>();
		List<Integer> intervals = new java.util.ArrayList<>();
		int n = Math.max(1, text.length());
		for (int i = 0; i < text.length(); i++) {
			words.add(String.valueOf(text.charAt(i)));
			// Splitting at integer boundaries loses no remainder: 1000 over "abc" gives 333, 333
			// and 334. Empty text gives no words and an end time equal to the start.
			intervals.add(duration * (i + 1) / n - duration * i / n);
		}
		return buildLine(startTime, words, intervals);
	}
}
