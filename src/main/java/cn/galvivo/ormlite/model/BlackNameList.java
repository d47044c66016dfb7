package cn.galvivo.ormlite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The "black_name_list" table that DatabaseHelper creates and clears; no code reads or writes its rows, so it
 * holds only its id.
 */
@DatabaseTable(tableName = "black_name_list")
public class BlackNameList {

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    public Integer getId() {
        return id;
    }
}
