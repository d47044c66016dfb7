/*
 * Stores a saved draft as a row of the draft table through ORMLite, keyed by a generated integer
 * id and carrying an indexed, non-null slide code. The file and logo paths are optional columns:
 * when unset, their getters derive a default from the slide code through MediaPaths and keep it in
 * the field. Alongside the persisted columns, progress and uploadStatus are plain public fields
 * with no column, so they exist only in memory.
 */
package cn.galvivo.ormlite.model;

import cn.galvivo.bean.Works;
import cn.galvivo.ui.activity.hanlder.MediaPaths;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "draft")
public class Draft implements Works, Serializable {

    /**
     * Serialization version; altering it stops earlier serialized Draft objects from
     * deserializing.
     */
    private static final long serialVersionUID = -1808228520781048693L;
    /**
     * ORMLite assigns this id on insert, so it stays null on a Draft that has not been created in
     * the table yet.
     */
    @DatabaseField(canBeNull = false, generatedId = true, unique = true, columnName = "id")
    private Integer id;

    @DatabaseField(canBeNull = false, index = true, columnName = "slide_code")
    private String slideCode;

    @DatabaseField(columnName = "slide_type")
    private Integer slideType;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "ser_path")
    private String serPath;

    @DatabaseField(columnName = "logo_path")
    private String logoPath;

    @DatabaseField(columnName = "logo_etag")
    private String logoEtag;

    @DatabaseField(columnName = "saved_at")
    private Date savedAt;

    @DatabaseField(columnName = "udid")
    private String udid;

    /**
     * 幻灯片渲染器
     */
    @DatabaseField(columnName = "renderer")
    private Integer renderer;

    @DatabaseField(columnName = "work_id")
    private String workId;

    @DatabaseField(columnName = "storage")
    private String storage;

    @DatabaseField(columnName = "duration")
    public Integer duration;

    /**
     * Not annotated, so not saved with the row; a Draft read back from the database starts at 0
     * here and in uploadStatus.
     */
    public int progress;

    public int uploadStatus;

    public Draft() {
        super();
    }

    public String getSlideCode() {
        return slideCode;
    }

    public void setSlideCode(String slideCode) {
        this.slideCode = slideCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    /**
     * Returns the stored path, or on a call with a null path builds one from the current slideCode
     * and caches it; a later slideCode change does not refresh the cached value.
     */
    public String getSerPath() {
        if (null == serPath) {
            serPath = MediaPaths.buildVideoSerPath(this.slideCode);
        }
        return serPath;
    }

    public void setSerPath(String serPath) {
        this.serPath = serPath;
    }

    /**
     * Same lazy default as getSerPath, using MediaPaths.buildVideoImagePath with the slide code
     * and 1.
     */
    public String getLogoPath() {
        if (null == logoPath) {
            logoPath = MediaPaths.buildVideoImagePath(this.slideCode, 1);
        }
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public String getLogoEtag() {
        return logoEtag;
    }

    public void setLogoEtag(String logoEtag) {
        this.logoEtag = logoEtag;
    }

    public Date getSavedAt() {
        return savedAt;
    }

    public void setSavedAt(Date savedAt) {
        this.savedAt = savedAt;
    }

    public Integer getRenderer() {
        return renderer;
    }

    public void setRenderer(Integer renderer) {
        this.renderer = renderer;
    }

    public Integer getSlideType() {
        return slideType;
    }

    public void setSlideType(Integer slideType) {
        this.slideType = slideType;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getStorage() {
        return storage;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }
}
