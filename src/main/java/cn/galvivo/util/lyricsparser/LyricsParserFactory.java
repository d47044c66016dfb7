package cn.galvivo.util.lyricsparser;

import cn.galvivo.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class LyricsParserFactory {

	/**
	 * Searched in insertion order, so the first reader claiming an extension wins.
	 */
	private static ArrayList<LyricsReader> parsers = new ArrayList<LyricsReader>();
	private static ArrayList<LyricsParserBase> fallbackParsers = new ArrayList<LyricsParserBase>();

	static {
		parsers.add(new FirstFormatParser());
		parsers.add(new SecondFormatParser());
		parsers.add(new ThirdFormatParser());
		parsers.add(new FourthFormatParser());
		fallbackParsers.add(new FifthFormatParser());
		fallbackParsers.add(new SixthFormatParser());
		fallbackParsers.add(new SeventhFormatParser());
		fallbackParsers.add(new EighthFormatParser());
	}

	/**
	 * Returns a parser that supports this file
	 * @param file The lyrics file
	 * @return LyricsParser that supports this file
	 */
	public static LyricsReader findParser(File file) {
		String filename = file.getName();
		return findParser(filename);
	}
	
	/**
	 * Returns a parser that supports this file
	 * @param filename The lyrics file name
	 * @return LyricsParser that supports this file
	 */
	public static LyricsReader findParser(String filename){
		// Matching uses the extension only; the file contents are never inspected.
		String ext = FileUtil.getFileExt(filename);
		for (LyricsReader reader : parsers) {
			if (reader.supportsExtension(ext)) {
				return reader;
			}
		}
		// Returns null when no registered reader supports the extension.
		return null;
	}
}
