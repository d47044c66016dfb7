/*
 * Creates and migrates the app's local SQLite database through ORMLite. onCreate builds the tables
 * for its model classes at the current schema. onUpgrade moves an older database forward one
 * version per call: it dispatches to the step for oldVersion, then calls itself with oldVersion+1
 * until it reaches CURRENT_DB_VERSION. Each step adds columns with raw ALTER TABLE, drops tables,
 * or creates a table through TableUtils using the inherited connection source. Steps run in
 * ascending order, so each relies on the schema the earlier ones left. clearAllTable deletes rows
 * without dropping tables.
 */
package cn.galvivo.ormlite.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.galvivo.modules.av.model.bean.LiveMusic;
import cn.galvivo.ormlite.model.AdvertisementVideo;
import cn.galvivo.ormlite.model.Album;
import cn.galvivo.ormlite.model.BlackNameList;
import cn.galvivo.ormlite.model.DataCache;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.ormlite.model.KeyValueCache;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.ormlite.model.Member;
import cn.galvivo.ormlite.model.Message;
import cn.galvivo.ormlite.model.MusicLocal;
import cn.galvivo.ormlite.model.MusicRecord;
import cn.galvivo.ormlite.model.Photo;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ormlite.model.QuestionAnswer;
import cn.galvivo.ormlite.model.Upload;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ormlite.model.Video;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * 数据库帮助类<br/>
 * 注意：<br/>
 * 1.SQLiteOpenHelper.onUpgrade由数据库版本号决定，而非app版本号；<br/>
 * 2.目前升级逻辑由低至高，逐步升级，每次执行一个升级方法后递归升级至下一版本。
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Schema version stored in the database file. Raising it makes SQLiteOpenHelper call onUpgrade
     * on existing installs. A new value therefore needs a matching case in the switch and a step
     * method, and onCreate must still produce the same final schema as the chain of steps.
     */
    public static final int CURRENT_DB_VERSION = 58;

    /**
     * Names the file colorv.db and uses the default cursor factory. Opening happens later: the
     * first call that opens the database runs onCreate or onUpgrade, chosen by comparing the
     * stored version with CURRENT_DB_VERSION.
     */
    public DatabaseHelper(Context context) {
        super(context, "colorv.db", null, CURRENT_DB_VERSION);
    }

    /**
     * Runs only when the database file is new, so it must create every table in its latest shape
     * directly. SQLiteOpenHelper records CURRENT_DB_VERSION after it returns, so no step method
     * runs on that open.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // If a createTable call throws, the tables listed after it are not created. The exception
        // is only logged, so onCreate returns normally and the version is still recorded.
        try {
            //创建数据库时初始化数据表
            TableUtils.createTable(connectionSource, Video.class);
            TableUtils.createTable(connectionSource, Material.class);
            TableUtils.createTable(connectionSource, Message.class);
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Album.class);

            TableUtils.createTable(connectionSource, Member.class);
            TableUtils.createTable(connectionSource, Photo.class);
            TableUtils.createTable(connectionSource, Upload.class);
            TableUtils.createTable(connectionSource, QuestionAnswer.class);
            TableUtils.createTable(connectionSource, Draft.class);

            TableUtils.createTable(connectionSource, MusicRecord.class);

            TableUtils.createTable(connectionSource, PostBar.class);

            TableUtils.createTable(connectionSource, DataCache.class);
            TableUtils.createTable(connectionSource, KeyValueCache.class);

            TableUtils.createTable(connectionSource, MusicLocal.class);

            TableUtils.createTable(connectionSource, BlackNameList.class);

            TableUtils.createTable(connectionSource, AdvertisementVideo.class);

            // Eighteen tables are created here, LiveMusic last; clearAllTable below lists the
            // first seventeen.
            TableUtils.createTable(connectionSource, LiveMusic.class);

        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(DatabaseHelper.class.getName(), "Unable to create datbases", e);
        }
    }

    /**
     * Applies one step per call and then recurses. Example: for an old version of 55, case 55 runs
     * update55To56, then the calls for 56 and 57 run their steps, and the call with 58 returns at
     * the guard. The stop test uses CURRENT_DB_VERSION, not newVersion; the two are equal because
     * the constructor passes that constant.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        //执行逐级更新，比如版本10，经过各个版本升级至当前版本
        if(oldVersion == CURRENT_DB_VERSION){
            // Ends the recursion once the chain reaches the current schema.
            return;
        }

        // Steps that declare java.sql.SQLException are wrapped in try/catch, which prints the
        // trace and still reaches the recursive call, so later steps run against whatever the
        // failed step left. Steps without that clause are called bare. execSQL failures are
        // android.database.SQLException, a runtime exception these catches do not handle.
        // SQLiteOpenHelper runs the upgrade inside one transaction, so such an exception rolls
        // back every step applied in this call and leaves the stored version unchanged.
        switch (oldVersion){
            case 1: try{update1to2(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 2: update2to3(database); break;
            case 3: try{update3to4(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 4: try{update4to5(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 5: try{update5to6(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 6: try{update6to7(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 7: try{update7to8(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 8: try{update8to9(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 9: try{update9to10(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 10: update10to11(database); break;
            case 11: update11to12(database); break;
            case 12: update12to13(database); break;
            case 13: update13to14(database); break;
            case 14: try{update14to15(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 15: try{update15to16(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 16: update16to17(database); break;
            case 17: update17to18(database); break;
            case 18: try{update18to19(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 19: try{update19to20(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 20: try{update20to21(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 21: update21to22(database); break;
            case 22: update22to23(database); break;
            case 23: update23to24(database); break;
            case 24: update24to25(database); break;
            case 25: update25to26(database); break;
            case 26: update26to27(database); break;
            case 27: update27to28(database); break;
            case 28: update28to29(database); break;
            case 29: update29to30(database); break;
            case 30: try{update30to31(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 31: update31to32(database); break;
            case 32: try{update32to33(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 33: update33to34(database); break;
            case 34: try{update34to35(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 35: try{update35to36(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 36: update36to37(database); break;
            case 37: update37to38(database); break;
            case 38: try{update38to39(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 39: update39to40(database); break;
            case 40: update40to41(database); break;
            case 41: try{update41to42(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 42: update42to43(database); break;
            case 43: try{update43to44(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 44: update44to45(database); break;
            case 45: update45to46(database); break;
            case 46: update46to47(database); break;
            case 47: update47to48(database); break;
            case 48: update48to49(database); break;
            case 49: update49to50(database); break;
            case 50: update50to51(database); break;
            case 51: update51to52(database); break;
            case 52: try{update52to53(database);}catch (SQLException e) {e.printStackTrace();} break;
            case 53: update53to54(database); break;
            case 54: update54To55(database); break;
            case 55: update55To56(database); break;
            case 56: update56To57(database); break;
            case 57: update57To58(database); break;
        }


        // Runs after every case, including the empty steps, so each version from oldVersion up to
        // 57 gets one step, in ascending order. The recursion depth equals the number of versions
        // crossed, for example 57 nested calls from version 1.
        onUpgrade(database, connectionSource, oldVersion+1, newVersion);
    }

    private void addColumnIfMissing(SQLiteDatabase database, String table, String column, String type) {
        // table_info returns one row per column, with the column name at index 1. A table that
        // does not exist yields no rows, so the alter below runs and fails on the missing table.
        Cursor cursor = database.rawQuery("pragma table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                // Ignores case, as SQLite does for identifiers, so "Work_ID" and "work_id" count
                // as the same column.
                if (column.equalsIgnoreCase(cursor.getString(1))) {
                    return;
                }
            }
        } finally {
            // Closed in finally so the cursor is released on the early return and when reading
            // throws.
            cursor.close();
        }
        // Reached only when no row matched. Existing rows read null in the new column because no
        // default is given.
        database.execSQL("alter table " + table + " add " + column + " " + type);
    }

    /**
     * 57 到 58 更新
     * @param database
     */
    private void update57To58(SQLiteDatabase database) {
        // video gets work_id with a plain alter, while the two draft columns go through
        // addColumnIfMissing. The step tolerates draft already having them but throws if video
        // already has work_id.
        database.execSQL("alter table video add work_id varchar(255)");
        // draft's table is built by update4to5 from the current Draft class, so it may already
        // carry columns that later steps add; the check covers that.
        addColumnIfMissing(database, "draft", "work_id", "varchar(255)");
        addColumnIfMissing(database, "draft", "storage", "varchar(255)");
    }

    /**
     * 56 到 57 更新
     * @param database
     */
    private void update56To57(SQLiteDatabase database) {
        // Ten material columns added one statement each. Declared types such as tinyint(1) and
        // float only set SQLite column affinity, integer and real here.
        database.execSQL("alter table material add faved tinyint(1)");
        database.execSQL("alter table material add duration float");
        database.execSQL("alter table material add tag_url varchar(255)");
        database.execSQL("alter table material add mp4_path varchar(255)");
        database.execSQL("alter table material add mp4_url varchar(255)");
        database.execSQL("alter table material add mp4_etag varchar(255)");
        database.execSQL("alter table material add hd_mp4_path varchar(255)");
        database.execSQL("alter table material add hd_mp4_url varchar(255)");
        database.execSQL("alter table material add hd_mp4_etag varchar(255)");
        database.execSQL("alter table material add logo_url varchar(255)");
    }

    /**
     * 55 到 56 更新
     * @param database
     */
    private void update55To56(SQLiteDatabase database) {
        // The same four columns are added to video and then to album, so both tables keep matching
        // names.
        database.execSQL("alter table video add video_tag_id varchar(255)");
        database.execSQL("alter table video add video_tag_text varchar(255)");
        database.execSQL("alter table video add temp_id varchar(255)");
        database.execSQL("alter table video add cloud_version varchar(255)");
        database.execSQL("alter table album add video_tag_id varchar(255)");
        database.execSQL("alter table album add video_tag_text varchar(255)");
        database.execSQL("alter table album add temp_id varchar(255)");
        database.execSQL("alter table album add cloud_version varchar(255)");


    }

    /**
     * 54 到 55 更新
     * drop 无用表 banner danmu group_chat log_record material_status pmsg post_channel statuse video_status
     * @param database
     */
    private void update54To55(SQLiteDatabase database) {
        // A plain drop table throws if the table is absent, so banner, danmu, material_status,
        // pmsg, post_channel, statuse and video_status must exist at version 54. group_chat and
        // log_record use if exists; update18to19, update19to20 and update20to21 already drop them
        // when the chain passes through.
        database.execSQL("drop table banner");
        database.execSQL("drop table danmu");
        database.execSQL("drop table if exists group_chat");
        database.execSQL("drop table if exists log_record");
        database.execSQL("drop table material_status");
        database.execSQL("drop table pmsg");
        database.execSQL("drop table post_channel");
        database.execSQL("drop table statuse");
        database.execSQL("drop table video_status");
    }

    /**
     * 53 到 54 更新
     * @param database
     */
    private void update53to54(SQLiteDatabase database) {
        // album gets text_info as varchar, null for existing rows.
        database.execSQL("alter table album add text_info varchar(255)");
    }

    /**
     * 52 到 53 更新
     * @param database
     */
    private void update52to53(SQLiteDatabase database) throws SQLException {
        // Uses the inherited connectionSource field; the database parameter is unused here.
        // TableUtils.createTable issues a plain CREATE TABLE and throws java.sql.SQLException if
        // the table exists, which onUpgrade catches before moving to version 53.
        TableUtils.createTable(connectionSource, LiveMusic.class);
    }

    /**
     * 51 到 52 更新
     * @param database
     */
    private void update51to52(SQLiteDatabase database) {
        // album gets duration unconditionally, while draft goes through the existence check
        // because its table may already have the column.
        database.execSQL("alter table album add duration int");
        addColumnIfMissing(database, "draft", "duration", "int");
    }

    /**
     * 50 到 51 更新
     * @param database
     */
    private void update50to51(SQLiteDatabase database) {
        // Seven varchar message columns, each a separate statement.
        database.execSQL("alter table message add open_url varchar(255)");
        database.execSQL("alter table message add post_url varchar(255)");
        database.execSQL("alter table message add replied_content varchar(255)");
        database.execSQL("alter table message add reply_content varchar(255)");
        database.execSQL("alter table message add post_bar_level varchar(255)");
        database.execSQL("alter table message add post_bar_comment_id varchar(255)");
        database.execSQL("alter table message add post_bar_post_id varchar(255)");

    }

    /**
     * 49 到 50 更新
     * video 表 添加字段 screened
     * @param database
     */
    private void update49to50(SQLiteDatabase database) {
        // A single tinyint(1) column on video, null until rows are written with a value.
        database.execSQL("alter table video add screened tinyint(1)");
    }

    /**
     * 48 到 49 更新
     * album 添加字段(mp4_width, mp4_height, mp4_url, logo_url, mp4_file_id, storage)
     * video 添加字段(mp4_width, mp4_height, mp4_url, logo_url, mp4_file_id, storage)
     * message 添加字段 logo_url
     * @param database
     */
    private void update48to49(SQLiteDatabase database) {
        // message gets one column; album and video then get the same six columns in the same
        // order.
        database.execSQL("alter table message add logo_url varchar(255)");

        database.execSQL("alter table album add mp4_width int");
        database.execSQL("alter table album add mp4_height int");
        database.execSQL("alter table album add mp4_url varchar(255)");
        database.execSQL("alter table album add logo_url varchar(255)");
        database.execSQL("alter table album add mp4_file_id varchar(255)");
        database.execSQL("alter table album add storage varchar(255)");

        database.execSQL("alter table video add mp4_width int");
        database.execSQL("alter table video add mp4_height int");
        database.execSQL("alter table video add mp4_url varchar(255)");
        database.execSQL("alter table video add logo_url varchar(255)");
        database.execSQL("alter table video add mp4_file_id varchar(255)");
        database.execSQL("alter table video add storage varchar(255)");
    }

    /**
     * 47 到 48 更新
     * question_answer 添加 page 字段
     * @param database
     */
    private void update47to48(SQLiteDatabase database) {
        // page is stored as varchar(255) on question_answer.
        database.execSQL("alter table question_answer add page varchar(255)");
    }

    /**
     * 46 到 47 更新
     * Material 添加 字段 cut_by_myself
     * @param database
     */
    private void update46to47(SQLiteDatabase database) {
        // cut_by_myself uses tinyint(1), like the other flag-like material columns.
        database.execSQL("alter table material add cut_by_myself tinyint(1)");
    }

    /**
     * 45 到 46 更新
     * user 添加 字段 platform
     * @param database
     */
    private void update45to46(SQLiteDatabase database) {
        // platform is a varchar column on user.
        database.execSQL("alter table user add platform varchar(255)");
    }

    /**
     * 44 到 45 更新
     * material  添加 vip_template 字段
     * @param database
     */
    private void update44to45(SQLiteDatabase database) {
        // vip_template is added as tinyint(1) on material.
        database.execSQL("alter table material add vip_template tinyint(1)");
    }


    /**
     * 43 到 44 更新
     * 创建 AdvertisementVideo 表
     * @param database
     */
    private void update43to44(SQLiteDatabase database) throws SQLException {
        // TableUtils builds the table from the AdvertisementVideo class's current annotations, not
        // from a fixed version-44 schema.
        TableUtils.createTable(connectionSource, AdvertisementVideo.class);
    }

    /**
     * 42 到 43 更新
     * message 表添加 logo_path， note 字段
     * @param database
     */
    private void update42to43(SQLiteDatabase database) {
        // Two varchar columns on message, added in one step.
        database.execSQL("alter table message add logo_path varchar(255)");
        database.execSQL("alter table message add note varchar(255)");
    }

    /**
     * 41 到 42 更新
     * 创建 BlackNameList 表
     * @param database
     */
    private void update41to42(SQLiteDatabase database) throws SQLException {
        // BlackNameList is created from its current class definition; an existing table makes
        // createTable throw, which onUpgrade catches.
        TableUtils.createTable(connectionSource, BlackNameList.class);
    }

    /**
     * 40 到 41 更新
     * user  添加字段 sign， address， interest
     * @param database
     */
    private void update40to41(SQLiteDatabase database) {
        // Three varchar user columns, null for existing rows.
        database.execSQL("alter table user add sign varchar(255)");
        database.execSQL("alter table user add address varchar(255)");
        database.execSQL("alter table user add interest varchar(255)");
    }

    /**
     * 39 到 40 更新
     * post_bar  添加字段  admin_agree， everyone_scan
     * @param database
     */
    private void update39to40(SQLiteDatabase database) {
        // post_bar is created by update19to20 from the current PostBar class. The existence check
        // lets this step pass when that table already has these columns.
        addColumnIfMissing(database, "post_bar", "admin_agree", "tinyint(1)");
        addColumnIfMissing(database, "post_bar", "everyone_scan", "tinyint(1)");
    }

    /**
     * 38 到 39 更新
     * video、album 添加字段 photo_zip，创建 MusicLocal 表
     * @param database
     */
    private void update38to39(SQLiteDatabase database) throws SQLException {
        // The two alters run before createTable. If MusicLocal's creation throws, onUpgrade's
        // catch leaves the new video and album columns in place.
        database.execSQL("alter table video add photo_zip varchar(255)");
        database.execSQL("alter table album add photo_zip varchar(255)");
        TableUtils.createTable(connectionSource, MusicLocal.class);
    }

    /**
     * 37 到 38 更新
     * album 添加字段 published，published_at，reference_id，fav_count，reference_count，
     * share_count，info，post_id，post_name，template_id
     * @param database
     */
    private void update37to38(SQLiteDatabase database) {
        // Ten album columns of mixed types; published_at uses datetime, which SQLite stores with
        // numeric affinity.
        database.execSQL("alter table album add published tinyint(1)");
        database.execSQL("alter table album add published_at datetime");
        database.execSQL("alter table album add reference_id int");
        database.execSQL("alter table album add fav_count int");
        database.execSQL("alter table album add reference_count int");
        database.execSQL("alter table album add share_count int");
        database.execSQL("alter table album add info varchar(255)");
        database.execSQL("alter table album add post_id int");
        database.execSQL("alter table album add post_name varchar(255)");
        database.execSQL("alter table album add template_id varchar(255)");
    }

    /**
     * 36 到 37 更新
     * video 添加字段  user_vip
     * comment 添加字段  user_vip
     * @param database
     */
    private void update36to37(SQLiteDatabase database) {
        // Also alters a comment table, which onCreate does not create. This plain alter needs that
        // table to exist at version 36.
        database.execSQL("alter table video add user_vip varchar(255)");
        database.execSQL("alter table comment add user_vip varchar(255)");
    }

    /**
     * 35 到 36 更新
     * post_bar 添加字段 kind、friend_only
     * @param database
     */
    private void update35to36(SQLiteDatabase database) throws SQLException {
        // Declares SQLException although only addColumnIfMissing runs, which places the call
        // inside onUpgrade's try/catch.
        addColumnIfMissing(database, "post_bar", "kind", "varchar(255)");
        addColumnIfMissing(database, "post_bar", "friend_only", "tinyint(1)");
    }

    /**
     * 34 到 35 更新
     * user 添加字段 medals、privileges，创建 KeyValueCache 表
     * @param database
     */
    private void update34to35(SQLiteDatabase database) throws SQLException {
        // The user columns are added before KeyValueCache is created, so a createTable failure
        // leaves them in place.
        database.execSQL("alter table user add medals varchar(255)");
        database.execSQL("alter table user add privileges varchar(255)");
        TableUtils.createTable(connectionSource, KeyValueCache.class);
    }

    /**
     * 33 到 34 更新
     * user 添加字段 vip varchar(255)，vip_remaining int
     * @param database
     */
    private void update33to34(SQLiteDatabase database) {
        // vip is text and vip_remaining is an integer column.
        database.execSQL("alter table user add vip varchar(255)");
        database.execSQL("alter table user add vip_remaining int");
    }

    /**
     * 32 到 33 更新
     * 添加数据缓存表
     * @param database
     */
    private void update32to33(SQLiteDatabase database) throws SQLException {
        // DataCache is created through TableUtils from its model class.
        TableUtils.createTable(connectionSource, DataCache.class);
    }

    /**
     * 31 到 32 更新
     * material 添加 frame_type 字段
     * @param database
     */
    private void update31to32(SQLiteDatabase database) {
        // frame_type is an integer column on material.
        database.execSQL("alter table material add frame_type int");
    }

    /**
     * 30 到 31 更新，无结构变化
     * @param database
     */
    private void update30to31(SQLiteDatabase database) throws SQLException {
    }

    /**
     * 29 到 30 更新
     * 添加字段 pay_type  trade_no delete_flag delete_at
     * @param database
     */
    private void update29to30(SQLiteDatabase database) {
        // video and album each get pay_type, trade_no, delete_flag and delete_at. The statements
        // are independent, so their interleaved order has no effect on the result.
        database.execSQL("alter table video add pay_type varchar(255)");
        database.execSQL("alter table album add pay_type varchar(255)");
        database.execSQL("alter table album add trade_no varchar(255)");
        database.execSQL("alter table video add trade_no varchar(255)");

        database.execSQL("alter table album add delete_flag tinyint(1)");
        database.execSQL("alter table video add delete_flag tinyint(1)");
        database.execSQL("alter table album add delete_at datetime");
        database.execSQL("alter table video add delete_at datetime");

    }

    /**
     * 28 到 29 更新
     * 添加字段 photo_exif
     * @param database
     */
    private void update28to29(SQLiteDatabase database) {
        // photo_exif is added to both video and album.
        database.execSQL("alter table video add photo_exif varchar(255)");
        database.execSQL("alter table album add photo_exif varchar(255)");
    }

    /**
     * 27 到 28 更新
     * 添加字段 mold_drama_id
     * @param database
     */
    private void update27to28(SQLiteDatabase database) {
        // mold_drama_id is added to video only.
        database.execSQL("alter table video add mold_drama_id varchar(255)");
    }

    /**
     * 26 到 27 更新
     * 添加字段 user_text
     * @param database
     */
    private void update26to27(SQLiteDatabase database) {
        // user_text is added to video only.
        database.execSQL("alter table video add user_text varchar(255)");
    }

    /**
     * 25 到 26 更新
     * 添加字段 duration，mold_id
     * @param database
     */
    private void update25to26(SQLiteDatabase database) {
        // video gets an integer duration and a varchar mold_id.
        database.execSQL("alter table video add duration int");
        database.execSQL("alter table video add mold_id varchar(255)");
    }

    /**
     * 24 到 25 更新
     * video 添加 create_type 字段
     * @param database
     */
    private void update24to25(SQLiteDatabase database) {
        // create_type is an integer column on video.
        database.execSQL("alter table video add create_type int");
    }

    /**
     * 23 到 24 更新
     * Material 添加 属性 speed
     * @param database
     */
    private void update23to24(SQLiteDatabase database) {
        // speed is stored as varchar on material.
        database.execSQL("alter table material add speed varchar(255)");
    }

    /**
     * 22 到 23 更新
     * Material 添加 属性 photoMax，photoMin，totalLength，singleLength
     * @param database
     */
    private void update22to23(SQLiteDatabase database) {
        // Column names are written in snake_case here, while the doc comment uses the camelCase
        // forms.
        database.execSQL("alter table material add photo_max int");
        database.execSQL("alter table material add photo_min int");
        database.execSQL("alter table material add total_length int");
        database.execSQL("alter table material add single_length int");
    }

    /**
     * 21 到 22 更新
     * video 表中加入 post_name 字段
     * @param database
     */
    private void update21to22(SQLiteDatabase database) {
        // post_name is added to video; album receives its own post_name in update37to38.
        database.execSQL("alter table video add post_name varchar(255)");
    }

    /**
     * 20 到 21 更新
     * 删除log_record表
     * message表添加readed字段
     * @param database
     */
    private void update20to21(SQLiteDatabase database) throws SQLException {
        // The column is added first. log_record is then dropped with if exists, so the drop
        // succeeds when update18to19 already removed it.
        database.execSQL("alter table message add readed tinyint(1)");
        database.execSQL("drop table if exists log_record");
    }

    /**
     * 19 到 20 更新
     * 添加 post_bar 表
     * @param database
     */
    private void update19to20(SQLiteDatabase database) throws SQLException {
        // If PostBar's createTable throws, for example because post_bar exists, the three alters
        // after it are skipped for this step.
        database.execSQL("drop table if exists group_chat");
        // createTable uses the current PostBar class, so post_bar may already have columns that
        // update35to36 and update39to40 add; those steps use addColumnIfMissing.
        TableUtils.createTable(connectionSource, PostBar.class);
        database.execSQL("alter table user add im_id varchar(255)");
        database.execSQL("alter table user add im_pwd varchar(255)");
        database.execSQL("alter table video add post_id int");
    }

    /**
     * 18 到 19 更新
     * 删除 log_record 表
     * 删除 group_chat 表
     * @param database
     */
    private void update18to19(SQLiteDatabase database) throws SQLException {
        // Both drops use if exists, so the step succeeds whether or not the tables are present.
        database.execSQL("drop table if exists log_record");
        database.execSQL("drop table if exists group_chat");
    }

    /**
     * 17 -> 18 更新
     * video表添加 info 字段
     * @param database
     */
    private void update17to18(SQLiteDatabase database) {
        // info is a varchar column on video.
        database.execSQL("alter table video add info varchar(255)");
    }

    /**
     * 16 到 17 更新，无结构变化
     * @param database
     */
    private void update16to17(SQLiteDatabase database) {
    }

    /**
     * 15 到 16 更新，无结构变化
     * @param database
     */
    private void update15to16(SQLiteDatabase database) throws SQLException {
    }

    /**
     * 14 到 15 更新，无结构变化
     * @param database
     */
    private void update14to15(SQLiteDatabase database) throws SQLException {
    }

    /**
     * 13 到 14 更新
     * 添加  user  属性字段  age
     * @param database
     */
    private void update13to14(SQLiteDatabase database) {
        // age is stored as varchar, not integer.
        database.execSQL("alter table user add age varchar(255)");
    }

    /**
     * 12 到 13更新
     * video 添加 background_published 字段
     * @param database
     */
    private void update12to13(SQLiteDatabase database) {
        // background_published is a tinyint(1) column on video.
        database.execSQL("alter table video add background_published tinyint(1)");
    }

    /**
     * 11 到 12 更新：
     * video 添加 race 字段
     * video 添加 self_background 字段
     * video 添加 scene_published 字段
     * album 添加  seq  顺序  字段
     * video 添加 hls 字段
     * album 添加 hls 字段
     * 添加 material 表中的shared 字段
     * @param database
     */
    private void update11to12(SQLiteDatabase database) {
        // Seven columns across video, album and material, each a separate statement.
        database.execSQL("alter table video add race varchar(255)");
        database.execSQL("alter table video add self_background varchar(255)");
        database.execSQL("alter table video add scene_published tinyint(1)");
        database.execSQL("alter table album add seq varchar(255)");
        database.execSQL("alter table video add hls tinyint(1)");
        database.execSQL("alter table album add hls tinyint(1)");
        database.execSQL("alter table material add shared tinyint(1)");
    }

    /**
     * user 内插 列  like_videos_count logo_path logo_etag
     * @param database
     */
    private void update10to11(SQLiteDatabase database) {
        // Three user columns: one integer count and two varchar values.
        database.execSQL("alter table user add like_videos_count int");
        database.execSQL("alter table user add logo_path varchar(255)");
        database.execSQL("alter table user add logo_etag varchar(255)");
    }

    /**
     * Adds ten video columns. It declares SQLException, which puts it inside a try in onUpgrade,
     * but that catch does not cover execSQL's runtime exceptions.
     */
    private void update9to10(SQLiteDatabase database) throws SQLException {
        database.execSQL("alter table video add status_kind varchar(255)");
        database.execSQL("alter table video add status_user_id int");
        database.execSQL("alter table video add status_user_name varchar(255)");
        database.execSQL("alter table video add status_user_icon varchar(255)");
        database.execSQL("alter table video add status_user_gender varchar(255)");
        database.execSQL("alter table video add fav_count int");
        database.execSQL("alter table video add reference_count int");
        database.execSQL("alter table video add share_count int");
        database.execSQL("alter table video add follow_state int");
        database.execSQL("alter table video add comment_recently varchar(255)");
    }

    /**
     * No schema change; onUpgrade still recurses from 9 to 10.
     */
    private void update8to9(SQLiteDatabase database) throws SQLException {
    }

    /**
     * Five material columns: two varchar and three integer.
     */
    private void update7to8(SQLiteDatabase database) throws SQLException {
        database.execSQL("alter table material add event_id varchar(255)");
        database.execSQL("alter table material add seq varchar(255)");
        database.execSQL("alter table material add play_count int");
        database.execSQL("alter table material add like_count int");
        database.execSQL("alter table material add audit_state int");
    }

    /**
     * No schema change; onUpgrade moves on to version 7.
     */
    private void update6to7(SQLiteDatabase database) throws SQLException {
    }

    /**
     * MusicRecord is created from its current class definition.
     */
    private void update5to6(SQLiteDatabase database) throws SQLException {
        TableUtils.createTable(connectionSource, MusicRecord.class);
    }

    /**
     * Draft is created from its current class, so the table can already contain columns that later
     * steps add to draft; those steps use addColumnIfMissing.
     */
    private void update4to5(SQLiteDatabase database) throws SQLException {
        TableUtils.createTable(connectionSource, Draft.class);
    }

    /**
     * QuestionAnswer is created by ORMLite; update47to48 later alters it by hand.
     */
    private void update3to4(SQLiteDatabase database) throws SQLException {
        TableUtils.createTable(connectionSource, QuestionAnswer.class);
    }

    /**
     * Adds five varchar video columns in one uncaught step.
     */
    private void update2to3(SQLiteDatabase database) {
        //video表添加 cat_id、local_photos、seq、cats、local_song 列
        database.execSQL("alter table video add cat_id varchar(255)");
        database.execSQL("alter table video add local_photos varchar(255)");
        database.execSQL("alter table video add seq varchar(255)");
        database.execSQL("alter table video add cats varchar(255)");
        database.execSQL("alter table video add local_song varchar(255)");
    }

    /**
     * The five alters run before the table creations. If Member's createTable throws, Photo and
     * Upload are not created by this step.
     */
    private void update1to2(SQLiteDatabase database) throws SQLException {
        database.execSQL("alter table material add released_at datetime");
        database.execSQL("alter table material add statuse_id int");
        database.execSQL("alter table video add released_at datetime");
        database.execSQL("alter table video add deny_reference tinyint(1)");
        database.execSQL("alter table material add downloaded tinyint(1)");
        TableUtils.createTable(connectionSource, Member.class);
        TableUtils.createTable(connectionSource, Photo.class);
        TableUtils.createTable(connectionSource, Upload.class);
    }

    /**
     * 清空所有数据表
     */
    public void clearAllTable(){
        // Deletes all rows but keeps the tables and the stored schema version;
        // TableUtils.clearTable empties one table per call.
        ConnectionSource connectionSource = getConnectionSource();
        // The first failure stops the remaining clears, so later tables keep their rows. The error
        // is logged, not thrown. LiveMusic is not listed, so its rows stay.
        try {
            TableUtils.clearTable(connectionSource, Video.class);
            TableUtils.clearTable(connectionSource, Material.class);
            TableUtils.clearTable(connectionSource, Message.class);
            TableUtils.clearTable(connectionSource, User.class);
            TableUtils.clearTable(connectionSource, Album.class);

            TableUtils.clearTable(connectionSource, Member.class);
            TableUtils.clearTable(connectionSource, Photo.class);
            TableUtils.clearTable(connectionSource, Upload.class);
            TableUtils.clearTable(connectionSource, QuestionAnswer.class);
            TableUtils.clearTable(connectionSource, Draft.class);

            TableUtils.clearTable(connectionSource, MusicRecord.class);
            TableUtils.clearTable(connectionSource, PostBar.class);
            TableUtils.clearTable(connectionSource, DataCache.class);
            TableUtils.clearTable(connectionSource, KeyValueCache.class);

            TableUtils.clearTable(connectionSource, MusicLocal.class);
            TableUtils.clearTable(connectionSource, BlackNameList.class);
            TableUtils.clearTable(connectionSource, AdvertisementVideo.class);

        } catch (SQLException e) {
            e.printStackTrace();
            // Logged under the class's fully qualified name, like the onCreate failure.
            Log.e(DatabaseHelper.class.getName(), "Unable to clearTable datbases", e);
        }
    }
}
