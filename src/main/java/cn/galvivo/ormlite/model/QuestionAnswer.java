package cn.galvivo.ormlite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The "question_answer" table that DatabaseHelper creates and clears; no code reads or writes its rows, so it
 * holds only its id.
 */
@DatabaseTable(tableName = "question_answer")
public class QuestionAnswer {

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    public Integer getId() {
        return id;
    }
}
