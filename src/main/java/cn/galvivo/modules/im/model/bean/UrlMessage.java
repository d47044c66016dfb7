package cn.galvivo.modules.im.model.bean;

/**
 * The link of a custom url message: the text shown and the page a tap opens.
 */
public class UrlMessage {
    private String content;
    private String page;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }
}
