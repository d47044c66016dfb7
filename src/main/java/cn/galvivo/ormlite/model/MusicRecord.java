package cn.galvivo.ormlite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The "music_record" table that DatabaseHelper creates and clears; no code reads or writes its rows, so it
 * holds only its id.
 */
@DatabaseTable(tableName = "music_record")
public class MusicRecord {

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    public Integer getId() {
        return id;
    }
}
