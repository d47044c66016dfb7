package cn.galvivo.util.lyricsparser;

import cn.galvivo.util.lyricsparser.model.LyricsInfo;

import java.io.File;

/**
 * Reads one lyrics file format, told apart by the file's extension.
 */
public interface LyricsReader {
    boolean supportsExtension(String ext);

    LyricsInfo parse(File file) throws Exception;
}
