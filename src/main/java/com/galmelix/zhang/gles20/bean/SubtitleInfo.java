/*
 * Subtitle data: raw text, language, a font family or font file, a style, and lines keyed by an
 * Integer.
 */
package com.galmelix.zhang.gles20.bean;

import java.util.Map;

public class SubtitleInfo {
    private String text;
    private String language;
    private String fontFamily;
    private String fontFile;
    private Map<Integer, String> lines;
    private TextStyle2 style;

    public void setText(String text) {
        this.text = text;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setFontFile(String fontFile) {
        this.fontFile = fontFile;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Map<Integer, String> getLines() {
        return lines;
    }

    /**
     * The map is kept by reference, so changes the caller makes to it afterwards show up through
     * getLines.
     */
    public void setLines(Map<Integer, String> lines) {
        this.lines = lines;
    }

    public TextStyle2 getStyle() {
        return style;
    }

    public void setStyle(TextStyle2 style) {
        this.style = style;
    }
}
