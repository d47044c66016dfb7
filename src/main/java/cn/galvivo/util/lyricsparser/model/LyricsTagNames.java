/*
 * Keys under which parseTag stores header tag values in a LyricsInfo's tag map.
 */
package cn.galvivo.util.lyricsparser.model;

public class LyricsTagNames {
	/*Tag type*/
	public static String TITLE = "lyrics.tag.title";
	public static String ARTIST = "lyrics.tag.artist";
	public static String OFFSET = "lyrics.tag.offset";
	public static String BY = "lyrics.tag.by";
	public static String TOTAL = "lyrics.tag.total";
}
