/*
 * Defines the short-film draft folders under AppConfig.rootDir and writes and reads draft JSON.
 * The three save methods serialize a ShortFilmCache with
 * ShortFilmJsonUtil.createGsonExcludingConf, which leaves out json_conf and json_transition
 * fields. Each deletes any old file and writes the new text, and they differ only in where the
 * file goes. readDraftFile returns text that ShortFilmJsonUtil.fromJsonCache can turn back into a
 * cache. The class is a lazily built singleton with no fields of its own.
 */
package cn.galvivo.modules.short_film.util;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.short_film.bean.ShortFilmCache;
import cn.galvivo.ui.handler.DraftHandler;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 微视频草稿管理工具类
 *
 * 负责草稿基础路径的管理和草稿JSON的读写操作。
 */
public class ShortFilmDraftManager {

    /**
     * 微视频草稿基础路径
     */
    public static final String DRAFT_DIR = AppConfig.rootDir + "short_film_draft";

    /**
     * 视频缓存路径
     */
    public static final String VIDEO_DIR = AppConfig.rootDir + "short_film_video";
    /**
     * 中间临时文件路径
     */
    public static final String TEMP_DIR = VIDEO_DIR + "/temp";

    /**
     * 主草稿文件路径
     */
    public static final String DRAFT_FILE_PATH = AppConfig.rootDir + "draft/draft_short_film.json";

    /**
     * Set once by getInstance, and since the manager holds no state it only serves as a shared
     * entry point.
     */
    private static ShortFilmDraftManager instance;

    private ShortFilmDraftManager() {
    }

    /**
     * 获取微视频草稿管理器单例
     */
    public static ShortFilmDraftManager getInstance() {
        // The outer test skips locking after the first call. The inner test stops two threads that
        // both saw null from creating two instances.
        if (instance == null) {
            synchronized (ShortFilmDraftManager.class) {
                if (instance == null) {
                    instance = new ShortFilmDraftManager();
                }
            }
        }
        return instance;
    }

    /**
     * 根据微视频UUID生成草稿文件路径
     */
    public String getDraftJsonPath(String shortFilmUUID) {
        // Builds userImageDir + uuid + ".json", which saveDraftByUuid then treats as a child path
        // under DRAFT_DIR.
        return AppConfig.userImageDir + shortFilmUUID + ".json";
    }

    // ========== JSON草稿读写 ==========

    /**
     * 保存微视频JSON数据到文件（使用 DraftHandler.SHORT_FILM_DRAFT_PATH）
     *
     * @param shortFilmCache ShortFilmCache对象
     */
    public void saveDraft(ShortFilmCache shortFilmCache) {
        // Any field whose name starts with json_conf or json_transition is left out of the draft
        // text, while templateConf and templateTransition are still written.
        Gson gson = ShortFilmJsonUtil.createGsonExcludingConf();
        String data = gson.toJson(shortFilmCache);
        try {
            // Always the fixed editing draft path, so each call overwrites the current working
            // draft.
            File file = new File(DraftHandler.SHORT_FILM_DRAFT_PATH);
            File parentFile = file.getParentFile();
            // 创建路径
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            // The old file is deleted before the new text is written, so an IOException while
            // writing leaves no earlier draft behind. Errors are only printed.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            FileWriter fileWriter = new FileWriter(file);
            BufferedWriter writer = new BufferedWriter(fileWriter);
            writer.write(data);
            writer.flush();
            // Closing the BufferedWriter also closes the underlying FileWriter.
            writer.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存草稿到指定路径
     *
     * @param shortFilmCache 草稿缓存
     * @param filePath       目标文件路径
     */
    public void saveDraftTo(ShortFilmCache shortFilmCache, String filePath) {
        Gson gson = ShortFilmJsonUtil.createGsonExcludingConf();
        String data = gson.toJson(shortFilmCache);
        File file = new File(filePath);
        // Unlike saveDraft, folder creation and deletion happen outside the try, so a path with no
        // parent throws NullPointerException to the caller.
        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
        if (file.exists()) file.delete();
        try {
            file.createNewFile();
            FileWriter fileWriter = new FileWriter(file); // 将信息写入到文件中
            BufferedWriter writer = new BufferedWriter(fileWriter);
            writer.write(data);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 以 UUID 命名保存草稿到 short_film_draft 目录
     *
     * @param shortFilmCache 草稿缓存（必须包含 shortFilmUUID）
     * @return 保存的文件绝对路径，失败返回 null
     */
    public String saveDraftByUuid(ShortFilmCache shortFilmCache) {
        Gson gson = ShortFilmJsonUtil.createGsonExcludingConf();
        String data = gson.toJson(shortFilmCache);
        // The file name comes from shortFilmUUID, and a null UUID produces a name ending in
        // null.json through string concatenation.
        String subPath = getDraftJsonPath(shortFilmCache.shortFilmUUID);

        File file = new File(DRAFT_DIR);
        if (!file.exists()) file.mkdirs();
        file = new File(DRAFT_DIR, subPath);
        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
        if (file.exists()) file.delete();
        try {
            file.createNewFile();
            FileWriter fileWriter = new FileWriter(file);
            BufferedWriter writer = new BufferedWriter(fileWriter);
            writer.write(data);
            writer.flush();
            writer.close();
            // ShortFilmUpgrader strips the root from this absolute path and stores it as the
            // video's config path.
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 从指定路径读取草稿文件
     *
     * @param filePath 草稿文件路径
     * @return 草稿JSON字符串
     */
    public String readDraftFile(String filePath) {
        File file = new File(filePath);
        // A missing file returns null, and an IOException while reading also leaves the result
        // null.
        if (!file.exists()) return null;
        String result = null;
        FileReader fileReader = null;
        BufferedReader reader = null;
        try {
            fileReader = new FileReader(file);
            reader = new BufferedReader(fileReader);
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops line breaks, so the file comes back joined into a single line.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            result = builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileReader != null) fileReader.close();
                if (reader != null) reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
