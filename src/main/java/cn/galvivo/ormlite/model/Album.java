package cn.galvivo.ormlite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A photo album work. It persists into the "album" table with the columns it inherits from Slide
 * plus the template, duration and text columns that the upgrade steps add to that table.
 */
@DatabaseTable(tableName = "album")
public class Album extends Slide {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "template_id")
    private String templateId;

    @DatabaseField(columnName = "duration")
    public Integer duration;

    @DatabaseField(columnName = "text_info")
    public String textInfo;

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
}
