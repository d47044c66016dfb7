/*
 * Maps one row of the upload table through ORMLite annotations: a generated integer key, a unique
 * indexed md5 string, and a serialized payload that is exposed only as a Photo.
 */
package cn.galvivo.ormlite.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName="upload")
public class Upload implements Serializable {

	private static final long serialVersionUID = -109492583868535604L;

	@DatabaseField(columnName = "id", unique = true, canBeNull = false, generatedId = true)
	private Integer id;

	@DatabaseField(columnName = "md5", unique = true, index = true, canBeNull = false)
	private String md5;

	/**
	 * ORMLite stores this through Java serialization, and setPhoto is the only setter that fills
	 * it.
	 */
	@DatabaseField(columnName = "data", dataType = DataType.SERIALIZABLE)
	private Serializable data;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public Photo getPhoto() {
		// Returns null when the payload is null or not a Photo, instead of throwing
		// ClassCastException.
		if (data instanceof Photo) {
			return (Photo) data;
		} else {
			return null;
		}
	}

	public void setPhoto(Photo data) {
		this.data = data;
	}

}
