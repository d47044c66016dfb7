/*
 * Holds one material record as a row of the ORMLite-mapped material table, plus a few fields that
 * live only in memory and are never written to the database. Each column is an annotated field
 * with a plain getter and setter. Several Boolean and Integer getters turn a stored null into a
 * default and write that default back into the field, so the first read changes the object's
 * state. The frame type is derived on first read from the renderer value when none is set. The
 * class also provides the SlideAdapter.SlideItem name, logo path, seq and selection accessors, and
 * is Serializable, so whole instances, unmapped fields included, can be passed as serialized
 * objects.
 */
package cn.galvivo.ormlite.model;

import cn.galvivo.server.bean.film.Pfconf;
import cn.galvivo.ui.view.v4.SlideAdapter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "material")
public class Material implements SlideAdapter.SlideItem, Serializable{
    private static final long serialVersionUID = -1237037973399888250L;

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Not annotated, so it is neither stored in nor loaded from the material table; it can be
     * reached directly or through getInfo and setInfo.
     */
    public String info;
	 @DatabaseField(columnName = "event_id")
	 private Integer eventId;
	 @DatabaseField(columnName = "cut_by_myself")
	 private Boolean cutByMyself;
	 
	 /**
	  * These public URL, path and etag fields are mapped columns that callers read and write
	  * directly, with no accessors.
	  */
	 @DatabaseField(columnName = "tag_url")
	 public String tag_url;
	 @DatabaseField(columnName = "faved")
	 public boolean faved;
	/**
	 * 模板的下载地址
	 */
	@DatabaseField(columnName = "mp4_url")
	public String mp4_url;
	/**
	 * 模板logo下载地址
	 */
	@DatabaseField(columnName = "logo_url")
	public String logo_url;
	
	@DatabaseField(columnName = "mp4_path")
	public String mp4_path;
	@DatabaseField(columnName = "mp4_etag")
	public String mp4_etag;
	@DatabaseField(columnName = "hd_mp4_url")
	public String hd_mp4_url;
	@DatabaseField(columnName = "hd_mp4_path")
	public String hd_mp4_path;
	@DatabaseField(columnName = "hd_mp4_etag")
	public String hd_mp4_etag;
	
	 /**
	  * Not a column: a value set here is lost whenever the record is loaded again from the
	  * database.
	  */
	 private Integer downloadCount;
	 
	 @DatabaseField(columnName = "vip_template")
	 private Boolean vipTemplate;
	 /**
	  * Starts false but has no column and no null check in its getter, unlike vipTemplate, so
	  * setVipValidate(null) makes getVipValidate return null.
	  */
	 private Boolean vipValidate = false;
	 @DatabaseField(columnName = "speed")
	 private String speed;
	 @DatabaseField(columnName = "photo_max")
	 private Integer photoMax;
	 @DatabaseField(columnName = "photo_min")
	 private Integer photoMin;
	 @DatabaseField(columnName = "total_length")
	 private Integer totalLength;
	 @DatabaseField(columnName = "single_length")
	 private Integer singleLength;
	 @DatabaseField(columnName = "frame_type")
	 private Integer frameType;

	 /**
	  * Lazily defaults: a null value becomes false and is stored back in the field, so callers can
	  * unbox the result without a null check.
	  */
	 public Boolean getCutByMyself() {
		if (this.cutByMyself == null) {
			this.cutByMyself = false;
		}
		return this.cutByMyself;
	 }

	 public void setCutByMyself(Boolean cutByMyself) {
		this.cutByMyself = cutByMyself;
	 }
	/**
	 * Same null-to-false rule as getCutByMyself; the stored field changes on the first read.
	 */
	public Boolean getVipTemplate() {
		if(vipTemplate==null){
			vipTemplate=false;
		}
		return vipTemplate;
	}

	public void setVipTemplate(Boolean vipTemplate) {
		this.vipTemplate = vipTemplate;
	}

	public Boolean getVipValidate() {
		return vipValidate;
	}

	public void setVipValidate(Boolean vipValidate) {
		this.vipValidate = vipValidate;
	}

	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public Integer getPhotoMax() {
		return photoMax;
	}

	public void setPhotoMax(Integer photoMax) {
		this.photoMax = photoMax;
	}

	public Integer getPhotoMin() {
		return photoMin;
	}

	public void setPhotoMin(Integer photoMin) {
		this.photoMin = photoMin;
	}

	public Integer getTotalLength() {
		return totalLength;
	}

	public void setTotalLength(Integer totalLength) {
		this.totalLength = totalLength;
	}

	public Integer getSingleLength() {
		return singleLength;
	}

	public void setSingleLength(Integer singleLength) {
		this.singleLength = singleLength;
	}

	/**
	 * When no frame type is set, one is chosen from renderer and cached: renderer 3 gives
	 * Pfconf.FRAME_TYPE_MULTIPLY, a renderer other than 3 gives Pfconf.FRAME_TYPE_SINGLE. Once
	 * cached, a later setRenderer call does not change the answer unless setFrameType(null) clears
	 * it first.
	 */
	public Integer getFrameType() {
		if (this.frameType == null) {
			if(this.renderer==3){
				this.frameType=Pfconf.FRAME_TYPE_MULTIPLY;
			}else{
				this.frameType = Pfconf.FRAME_TYPE_SINGLE;
			}
		}
		return this.frameType;
	 }

	 public void setFrameType(Integer frameType) {
		this.frameType = frameType;
	 }
	 @DatabaseField(columnName = "shared")
	 private Boolean shared;
	 
	 /**
	  * Null becomes false and is kept, as in getCutByMyself.
	  */
	 public Boolean getShared() {
		if (this.shared == null) {
			this.shared = false;
		}
		return this.shared;
	 }

	 public void setShared(Boolean shared) {
		this.shared = shared;
	 }

	 @DatabaseField(columnName = "upload_to_studio")
	private Boolean uploadToStudo;
	 @DatabaseField(columnName = "audit_state")
	private Integer auditState;

	public Integer getAuditState() {
		return auditState;
	}

	public void setAuditState(Integer auditState) {
		this.auditState = auditState;
	}

	public Boolean getUploadToStudo() {
		return uploadToStudo;
	}

	public void setUploadToStudo(Boolean uploadToStudo) {
		this.uploadToStudo = uploadToStudo;
	}
     @DatabaseField(columnName = "released_at")
    private Date releasedAt;

    public Date getReleasedAt() {
        return releasedAt;
    }

    public void setReleasedAt(Date releasedAt) {
        this.releasedAt = releasedAt;
    }
    /**
     * Declared canBeNull = false, so the generated column is NOT NULL and a row cannot be created
     * while this is null.
     */
    @DatabaseField(canBeNull = false, columnName = "material_code")
    private String materialCode;

    public String getMaterialCode() {
        return materialCode;
    }

    public void setMaterialCode(String materialCode) {
        this.materialCode = materialCode;
    }
    @DatabaseField(columnName = "name")
    private String name;

    /**
     * SlideItem name accessor; returns the stored name as is, possibly null.
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    @DatabaseField(columnName = "material_type")
    private Integer materialType;

    public Integer getMaterialType() {
        return materialType;
    }

    public void setMaterialType(Integer materialType) {
        this.materialType = materialType;
    }
    @DatabaseField(columnName = "logo_path")
    private String logoPath;

    @Override
    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }
    @DatabaseField(columnName = "logo_etag")
    private String logoEtag;

    public String getLogoEtag() {
        return logoEtag;
    }

    public void setLogoEtag(String logoEtag) {
        this.logoEtag = logoEtag;
    }
    @DatabaseField(columnName = "config_path")
    private String configPath;

    public String getConfigPath() {
        return configPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }
    @DatabaseField(columnName = "config_etag")
    private String configEtag;

    public String getConfigEtag() {
        return configEtag;
    }

    public void setConfigEtag(String configEtag) {
        this.configEtag = configEtag;
    }
    @DatabaseField(columnName = "renderer")
    private Integer renderer;

    public Integer getRenderer() {
        return renderer;
    }

    public void setRenderer(Integer renderer) {
        this.renderer = renderer;
    }
    /**
     * New objects start unpublished; the getter has no null check, so a null set here comes back
     * as null.
     */
    @DatabaseField(columnName = "published")
    private Boolean published=false;

    public Boolean getPublished() {
        return published;
    }

    public void setPublished(Boolean published) {
        this.published = published;
    }

    @DatabaseField(columnName = "published_at")
    private Date publishedAt;

    public Date getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(Date publishedAt) {
        this.publishedAt = publishedAt;
    }

    @DatabaseField(columnName = "shared_at")
    private Date sharedAt;

    public Date getSharedAt() {
        return sharedAt;
    }

    public void setSharedAt(Date sharedAt) {
        this.sharedAt = sharedAt;
    }
    @DatabaseField(columnName = "user_icon")
    private String userIcon;
    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }
    @DatabaseField(columnName = "tags")
    private String tags;

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
    @DatabaseField(columnName = "user_name")
    private String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
    @DatabaseField(columnName = "udid")
    private String udid;

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }
    @DatabaseField(columnName = "user_id")
    private Integer userId;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }
    /**
     * Defaults to construction time, and getCreatedAt also replaces a null with the current time
     * and keeps it, so after setCreatedAt(null) the value becomes the time of the next read.
     */
    @DatabaseField(columnName = "created_at")
    private Date createdAt=new Date();

    public Date getCreatedAt() {
		if(createdAt==null){
			createdAt=new Date();
		}
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Local primary key generated by the database on create; it is null until the object is saved
     * through ORMLite.
     */
    @DatabaseField(canBeNull = false, columnName = "id", unique = true, generatedId = true)
    private Integer id;
    /**
     * Server-side key, kept apart from the local id; it is nullable, so rows without a server id
     * are allowed, and the index supports lookups by it.
     */
    @DatabaseField(canBeNull = true, columnName = "id_in_server", index = true)
    private Integer idInServer;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
    public Integer getIdInServer() {
        return idInServer;
    }

    public void setIdInServer(Integer idInServer) {
        this.idInServer = idInServer;
    }

    @DatabaseField(columnName = "who_id")
    private Integer whoId;

    public Integer getWhoId() {
        return whoId;
    }

    public void setWhoId(Integer whoId) {
        this.whoId = whoId;
    }
    @DatabaseField(columnName = "fk_video_id_in_server")
    private Integer fkVideoIdInServer;

    public Integer getFkVideoIdInServer() {
        return fkVideoIdInServer;
    }

    public void setFkVideoIdInServer(Integer fkVideoIdInServer) {
        this.fkVideoIdInServer = fkVideoIdInServer;
    }
    /**
     * New objects start as true; the getter returns the field without a null check.
     */
    @DatabaseField(columnName = "uploaded")
    private Boolean uploaded = true;

    public Boolean getUploaded() {
        return uploaded;
    }

    public void setUploaded(Boolean uploaded) {
        this.uploaded = uploaded;
    }

    @DatabaseField(columnName = "statuse_id")
    private Integer statuseId;

	public Integer getStatuseId() {
		return statuseId;
	}

	public void setStatuseId(Integer statuseId) {
		this.statuseId = statuseId;
	}
    @DatabaseField(columnName = "downloaded")
    private Boolean downloaded;

    /**
     * Reports null as false but, unlike the other defaulting getters, leaves the field itself null
     * until a value is set.
     */
    public Boolean getDownloaded() {
        if (this.downloaded == null) {
            return false;
        }
        return downloaded;
    }

    public void setDownloaded(Boolean downloaded) {
        this.downloaded = downloaded;
    }

    @DatabaseField(columnName = "seq")
    private String seq;

    @Override
    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }
    /**
     * Both counters start at 0, and their getters also turn a null back into 0 and keep it.
     */
    @DatabaseField(columnName = "play_count")
    private Integer playCount=0;
    @DatabaseField(columnName = "like_count")
    private Integer likeCount=0;
    public Integer getPlayCount() {
        if (playCount==null){
            playCount=0;
        }
        return playCount;
    }

    public void setPlayCount(Integer playCount) {
        this.playCount = playCount;
    }

    public Integer getLikeCount() {
        if (likeCount==null){
            likeCount=0;
        }
        return likeCount;
    }

    public void setLikeCount(Integer likeCount) {
        this.likeCount = likeCount;
    }

    public Integer getEventId() {
        return eventId;
    }

    public void setEventId(Integer eventId) {
        this.eventId = eventId;
    }
    /**
     * Primitive float column, so it reads 0.0 until set and can never be null.
     */
    @DatabaseField(columnName = "duration")
    private float duration;

    /**
     * SlideItem selection flag, not a column; getSelected turns null into false and stores it.
     */
    private Boolean selected=false;

    @Override
    public Boolean getSelected() {
        if (selected==null){
            selected=false;
        }
        return selected;
    }

    @Override
    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Integer getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(Integer downloadCount) {
        this.downloadCount = downloadCount;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    /**
     * Only id and name are printed, so two materials that differ elsewhere but share id and name
     * print the same.
     */
    @Override
    public String toString() {
		return "Material{" +
				"id=" + id +
				", name='" + name + '\'' +
				'}';
    }

}
