package cn.galvivo.modules.im.model.bean;

/**
 * An animated sticker: its name, the gif played in the chat and the still cover shown in the picker.
 * Paths are relative to the app's root directory.
 */
public class Face {
    private String name;
    private String path;
    private String coverPath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }
}
