/*
 * Maps a member row: a User subclass stored in the member table that adds a studio id and a join
 * date as plain nullable columns. ORMLite also reads annotated superclass fields, so any declared
 * in User go into this table too.
 */
package cn.galvivo.ormlite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "member")
public class Member extends User {
    private static final long serialVersionUID = 2341717571169970685L;

    @DatabaseField(columnName = "studio_id")
    private Integer studioId;
    @DatabaseField(columnName = "joined_at")
    private Date joinedAt;

    public Integer getStudioId() {
        return studioId;
    }

    public void setStudioId(Integer studioId) {
        this.studioId = studioId;
    }

    public Date getJoinedAt() {
        return joinedAt;
    }

    public void setJoinedAt(Date joinedAt) {
        this.joinedAt = joinedAt;
    }
}
