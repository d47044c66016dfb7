/*
 * Stores one photo row in the photo table and also serves as a Gson model through @SerializedName.
 * Local and server identities are kept apart: the generated local id binds to the JSON key a,
 * while the JSON key id fills idInServer. origEtag, selected and seq are in-memory fields with no
 * column.
 */
package cn.galvivo.ormlite.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "photo")
public class Photo implements Serializable{
	
	private static final long serialVersionUID = 2729727127612956923L;

	/**
	 * Generated on create and set once saved; its JSON key is remapped so that a server id in JSON
	 * never lands here.
	 */
	@SerializedName("a")
	@DatabaseField(canBeNull = false, columnName = "id", unique = true, generatedId = true)
	private Integer id;
	@DatabaseField(canBeNull = true, columnName = "id_in_server", index = true)
	@SerializedName("id")
	private Integer idInServer;

	/**
	 * NOT NULL column, so a photo needs a code before it can be created.
	 */
	@DatabaseField(canBeNull = false, columnName = "code")
	private String code;
	@DatabaseField(columnName = "photo_path")
	@SerializedName("photo_path")
	private String photoPath;
	@DatabaseField(columnName = "photo_etag")
	@SerializedName("photo_etag")
	private String photoEtag;

	/**
	 * Set to construction time; unlike Material, the getter has no null fallback.
	 */
	@DatabaseField(columnName = "created_at")
	private Date createdAt = new Date();
	
	@DatabaseField(columnName = "logo_path")
	@SerializedName("logo_path")
	private String logoPath;
	@DatabaseField(columnName = "logo_etag")
	@SerializedName("logo_etag")
	private String logoEtag;

	
	private String origEtag;
	
	private Boolean selected;

	@DatabaseField(columnName = "statuse_id")
	private Integer statuseId;

	@DatabaseField(columnName = "released_at")
	private Date releasedAt;

	@DatabaseField(columnName = "udid")
	private String udid;
	
	private String seq;
	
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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public String getPhotoEtag() {
		return photoEtag;
	}

	public void setPhotoEtag(String photoEtag) {
		this.photoEtag = photoEtag;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public String getLogoPath() {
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

	public String getOrigEtag() {
		return origEtag;
	}

	public void setOrigEtag(String origEtag) {
		this.origEtag = origEtag;
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}
	
	/**
	 * Null becomes false and is stored, so callers can unbox the result without a null check.
	 */
	public Boolean getSelected() {
		if(selected==null){
			selected=false;
		}
		return selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}
}
