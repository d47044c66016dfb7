package cn.galvivo.server.bean.film;

import cn.galvivo.server.bean.film.parent.ResourceFile;
import java.util.List;
import java.io.Serializable;

/**
 * A text area of a cover: size, font, alignment, colour and the districts its lines go in; type tells title, author or English author apart.
 */
public class Writting implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer type;
    private Integer width;
    private Integer height;
    private Integer fontSize;
    private Integer align;
    private ResourceFile font;
    private String fontName;
    private ConfColor color;
    private List<Position> districts;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    public Integer getAlign() {
        return align;
    }

    public void setAlign(Integer align) {
        this.align = align;
    }

    public ResourceFile getFont() {
        return font;
    }

    public void setFont(ResourceFile font) {
        this.font = font;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public ConfColor getColor() {
        return color;
    }

    public void setColor(ConfColor color) {
        this.color = color;
    }

    public List<Position> getDistricts() {
        return districts;
    }

    public void setDistricts(List<Position> districts) {
        this.districts = districts;
    }
}
