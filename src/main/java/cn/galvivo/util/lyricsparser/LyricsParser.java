/*
 * Loads a lyrics file through the reader that LyricsParserFactory picks by extension, keeping the
 * parsed lines in allLines and the file's offset tag in tagOffset. getSplitLines rebuilds
 * splitLines for a given view width: any line wider than two thirds of it is broken into timed
 * sub-lines, and all results are renumbered from 0 in start-time order. findLineIndex,
 * findWordIndex and getWordProgress then read splitLines to map a play time to a line, a word in
 * it and the time spent in that word, so getSplitLines must run before them.
 */
package cn.galvivo.util.lyricsparser;

import android.graphics.Paint;

import cn.galvivo.util.DebugLog;
import cn.galvivo.util.lyricsparser.model.LyricsInfo;
import cn.galvivo.util.lyricsparser.model.LyricsLineInfo;
import cn.galvivo.util.lyricsparser.model.LyricsTagNames;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LyricsParser{

	private int tagOffset = 0;
	private int extraOffset = 0;
	private TreeMap<Integer, LyricsLineInfo> splitLines = null;    //截取过的lyricsLines
	private TreeMap<Integer, LyricsLineInfo> allLines = null;    //获取到的所有行的词
	private LyricsInfo lyricsInfo;

	/**
	 * Starts with an empty allLines and no lyricsInfo, so getSplitLines yields an empty map and
	 * getLyricsInfo returns null.
	 */
	public LyricsParser() {
		if (allLines == null)
			allLines = new TreeMap<Integer, LyricsLineInfo>();
	}

	/**
	 * The reader is chosen by file extension. Any exception while parsing is only printed, which
	 * leaves tagOffset at 0 and allLines empty if no lines were read.
	 */
	public LyricsParser(File file) {
		// If no reader supports the extension this is null, and the parse call below throws into
		// the catch, leaving lyricsInfo null.
		LyricsReader reader = LyricsParserFactory.findParser(file);
		try {
			lyricsInfo = reader.parse(file);
			this.allLines = lyricsInfo.getLyricsLineInfos();
			Map<String, Object> tags = lyricsInfo.getLyricsTags();
			// allLines is already assigned here, so a non-numeric offset value makes parseInt
			// throw into the catch while the parsed lines are kept.
			if (tags.containsKey(LyricsTagNames.OFFSET)) {
				String offsetString = (String) tags.get(LyricsTagNames.OFFSET);
				tagOffset = Integer.parseInt(offsetString);
			} else {
				tagOffset = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Guarantees a non-null map for buildSplitLines when parsing failed or the info held no
		// line map.
		if (allLines == null)
			allLines = new TreeMap<Integer, LyricsLineInfo>();
	}

	/*外部接口*/
	/**
	 * 查找playtime 所在的那行
	 */
	public int findLineIndex(int playTime) {
		if (splitLines == null) { return 0; }
		// Walks the lines in index order; a time inside line i, or in the gap between line i's end
		// and line i+1's start, selects i. Example: with lines spanning 1000-2000 and 3000-4000,
		// time 2500 returns 0.
		for (int i = 0; i < splitLines.size(); i++) {
			if (playTime >= splitLines.get(i).getStartTime() && playTime <= splitLines.get(i).getEndTime()) {
				return i;
			} else if (playTime > splitLines.get(i).getEndTime() && i + 1 < splitLines.size() && playTime < splitLines.get(i + 1).getStartTime()) {
				return i;
			}
		}
		// For an empty map get(-1) is null and 0 is returned; a time past the last line's end
		// selects the last line, and a time before the first line's start falls through to 0.
		if (splitLines.get(splitLines.size() - 1) != null) {
			if (playTime >= splitLines.get(splitLines.size() - 1).getEndTime()) {
				return splitLines.size() - 1;
			}
		}
		return 0;
	}

	/**
	 * 查找进度在哪个字
	 */
	public int findWordIndex(int index, int playTime) {
		// -1 means no line; it is also returned when playTime is at or past the line's start plus
		// all its word durations.
		if(index == -1) {return -1;}
		LyricsLineInfo lineInfo = splitLines.get(index);
		if (lineInfo == null) { return -1; }
		int time = lineInfo.getStartTime();
		// Adds each word's duration to the line's start to get that word's end, returning the
		// first word whose end is later than playTime. Example: start 1000, durations [200, 300],
		// time 1250 passes 1200 and stops at 1500, giving word 1.
		for(int i = 0; i < lineInfo.getLyricsWords().length; i++) {
			time += lineInfo.wordsDisInterval[i];
			if((playTime < time)) { return i; }
		}
		return -1;
	}
	
	/**
	 * 返回的是某字目前播放多久了
	 */
	public int getWordProgress(int lineIndex, int playTime) {
		if(lineIndex == -1) { return 0;}
		LyricsLineInfo lineInfo = splitLines.get(lineIndex);
		if(lineInfo == null){ return 0; }
		int startTime = lineInfo.getStartTime();
		// Same walk as findWordIndex; the result is the word's duration minus what remains of it.
		// With start 1000, durations [200, 300] and time 1250, word 1 ends at 1500, so 300 - 250 =
		// 50 has elapsed.
		for(int i = 0; i < lineInfo.getLyricsWords().length; i++){
			startTime += lineInfo.wordsDisInterval[i];
			if((playTime < startTime)){ 
				return lineInfo.wordsDisInterval[i] - (startTime - playTime);
			}	
		}
		return 0;
	}
	
	/**
	 * Pieces are keyed by start time so those produced right to left come out in time order; two
	 * pieces with the same start time keep only the one put last. allLines is read by keys 0 to
	 * size-1, and the result replaces the previous split.
	 */
	private TreeMap<Integer, LyricsLineInfo> buildSplitLines(int width, Paint paint){
		SortedMap<Integer, LyricsLineInfo> splitLines = new TreeMap<Integer, LyricsLineInfo>();
		for(int i = 0; i < allLines.size(); i++){
			LyricsLineInfo lineInfo = allLines.get(i);
			splitLine(lineInfo, splitLines, paint, width);
		}
		this.splitLines = new TreeMap<Integer, LyricsLineInfo>();
		int i = 0;
		for(Integer time : splitLines.keySet()){
			LyricsLineInfo lineInfo = splitLines.get(time);
			this.splitLines.put(i++, lineInfo);
		}
		return this.splitLines;
	}
	
	private void splitLine(LyricsLineInfo lineInfo, SortedMap<Integer, LyricsLineInfo> splitLines, Paint paint, int width){
		String lyrics = lineInfo.getLineLyrics();
		String[] words = lineInfo.getLyricsWords();
		int oneLine = (int)paint.measureText(lyrics);
		// A line may take up to two thirds of the width; a width under 3 gives 0, and the line is
		// then left out of the split altogether.
		int screenWidth = width / 3 * 2;
		if(screenWidth == 0) { return; }
		if(oneLine > screenWidth){        //若当前词行的长度大于屏幕长度
			// The piece count rounds up and totalLine is the target width of each piece. Example:
			// width 900 gives a limit of 600, so a 1500-wide line needs 3 pieces of about 500.
			int line = (oneLine%screenWidth == 0)?oneLine/screenWidth: oneLine/screenWidth + 1;
			int totalLine = oneLine / line;
			int count = 0;
			int tempLeft = words.length - 1;
			int i = words.length - 1;
			// Walks the words from last to first, summing widths; when the sum plus the word to
			// the left would pass totalLine, words i..tempLeft become a piece and counting
			// restarts at i-1. Reaching word 0 flushes whatever is left.
			for(; i >= 0; i--){
				if(words[i] == null) {continue;}
				count += (int)paint.measureText(words[i]);
				int end = 0;
				// The left neighbour is measured only from i = 2 upward, so at i = 1 it counts as
				// 0; a null neighbour skips the check for this word.
				if(i - 1 > 0) {
					if(words[i - 1] == null){continue;}
					end = (int)paint.measureText(words[i - 1]);
				}
				if (count + end > totalLine){      //若加上一个字会超出屏幕宽度
					LyricsLineInfo LineInfo_ = buildSubLine(lineInfo, i, tempLeft);
					if(LineInfo_ != null)
						splitLines.put(LineInfo_.getStartTime(), LineInfo_);
					count = 0;
					tempLeft = i - 1;
				} else if(i == 0){
					LyricsLineInfo LineInfo_ = buildSubLine(lineInfo, 0, tempLeft);
					if(LineInfo_ != null)
						splitLines.put(LineInfo_.getStartTime(), LineInfo_);
				}
			}
		}else{
			// Lines that fit are kept as they are, keyed by their own start time.
			splitLines.put(lineInfo.getStartTime(), lineInfo);
		}
	}

	/**
	 * Builds a piece from words startIndex..endIndex whose start is the line's start plus the
	 * durations of the words before it. Example: start 1000, durations [200, 300, 250] and indices
	 * 1..2 give start 1200 and end 1750. A negative endIndex means no words remain and yields
	 * null.
	 */
	private LyricsLineInfo buildSubLine(LyricsLineInfo lineInfo, int startIndex, int endIndex) {
		LyricsLineInfo subLineInfo = null;                  //重新构建的field
		if (endIndex < 0) {
			return null;
		}
		subLineInfo = new LyricsLineInfo();
		int startTime = lineInfo.getStartTime();
		int duration = 0;
		List<String> resultsWordsList = new ArrayList<String>();
		List<Integer> resultsIntervalList = new ArrayList<Integer>();
		String[] wordsGroup = lineInfo.getLyricsWords();
		int[] intervalGroup = lineInfo.getWordsDisInterval();
		String lineLyrics = "";
		for(int i = 0; i <= endIndex; i++) {
			if(i < startIndex) {
				startTime += intervalGroup[i];
			} else {
				lineLyrics += wordsGroup[i];
				resultsIntervalList.add(intervalGroup[i]);
				resultsWordsList.add(wordsGroup[i]);
				duration += intervalGroup[i];
			}
		}
		String[] words = resultsWordsList.toArray(new String[resultsWordsList.size()]);
		int[] intervals = toIntArray(resultsIntervalList);
		subLineInfo.setEndTime(startTime + duration);
		subLineInfo.setStartTime(startTime);
		subLineInfo.setLineLyrics(lineLyrics);
		subLineInfo.setLyricsWords(words);
		subLineInfo.setWordsDisInterval(intervals);
		return subLineInfo;
	}

	private int[] toIntArray(List<Integer> array) {
		int[] result = new int[array.size()];
		for (int i = 0; i < array.size(); i++) {
			result[i] = array.get(i);
		}
		return result;
	}

	/*Get Function*/
	public int getOffset(){
		// Only the tag part is printed; the returned value also adds extraOffset.
		DebugLog.debugTagged("defOffset","   " + tagOffset);
		return tagOffset + extraOffset;
	}

	/**
	 * Builds a fresh split on every call and replaces splitLines, so the index lookups follow the
	 * width and paint of the latest call.
	 */
	public TreeMap<Integer, LyricsLineInfo> getSplitLines(int width, Paint paint) {
		return buildSplitLines(width, paint);
	}

	public LyricsInfo getLyricsInfo() {
		return this.lyricsInfo;
	}
}
