package cn.galvivo.util.lyricsparser;

/**
 * A fallback parser the factory keeps; files are read only by the registered LyricsReaders.
 */
public class SeventhFormatParser extends LyricsParserBase {
}
