/*
 * Holds the app's SharedPreferences file "colorv" behind an enum singleton and exposes typed
 * getters and setters over fixed keys, plus generic accessors over keys the caller supplies. The
 * file and one shared Editor are opened once, when INSTANCE is first touched, so
 * MyApplication.getContext() must already return a context by then. Every setter puts a value and
 * calls commit(), which writes synchronously on the calling thread. Getters read straight from the
 * file with a per-key default, except the device id, which is also kept in a field after the first
 * read or write.
 */
package cn.galvivo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;

public enum MyPreference {
    INSTANCE;

    private SharedPreferences mPreferences;
    private Editor editor;
    /**
     * Memo for getDeviceId. It stays null until setDeviceId runs or a stored id is read. A missing
     * stored id leaves it null, so the next call reads the file again.
     */
    private String deviceId=null;

    /**
     * Public key-name constant for callers; nothing in this class reads or writes it.
     */
    public static final String NOUISDK = "noui_sdk";

    private MyPreference() {
        // MODE_PRIVATE keeps the file readable only by this app's own user id.
        mPreferences = MyApplication.getContext().getSharedPreferences("colorv", Context.MODE_PRIVATE);
        // Each setter below puts and commits at once, so no change is left waiting on this shared
        // editor between calls.
        editor = mPreferences.edit();
    }

    /**
     * 获取SharedPreferences
     */
    public SharedPreferences getSharedPreference() {
        return mPreferences;
    }

    /**
     * 获取字体模式
     */
    public int getFontMode() {
        return mPreferences.getInt("font_mode", 0);
    }
    public void setFontMode(int fontMode){
        editor.putInt("font_mode", fontMode);
        editor.commit();
    }
    public String getNotificationCloseData(){
        // The getter and setter share the notification_close_date key despite their differing
        // names. The getter returns an empty string, not null, until a value is stored.
        return mPreferences.getString("notification_close_date","");
    }
    public void setNotificationCloseDate(String closeData){
        editor.putString("notification_close_date",closeData);

        editor.commit();
    }

    public int getLastVersionCode(){
        return mPreferences.getInt("last_version_code", 0);
    }
    public void setLastVersionCode(){
        // Stores the fixed value 293 rather than a value from the caller, so getLastVersionCode
        // reads 293 after any call and 0 before the first.
        editor.putInt("last_version_code", 293);
        editor.commit();
    }

    /**
     * 设置当前设备的deviceid
     */
    public void setDeviceId(String deviceId){
        editor.putString("device_id", deviceId);
        editor.commit();
        // The field is updated after the commit, so getDeviceId returns the new id without another
        // read of the file.
        this.deviceId=deviceId;
    }

    /**
     * 获取上一次获取的device id
     */
    public String getDeviceId(){
        // The file is read only while the memo is null. The first non-null stored id is then
        // reused for the life of the enum.
        if(deviceId==null){
            deviceId=mPreferences.getString("device_id", null);
        }
        return deviceId;
    }
    public void setTimeDeltaInS(long timeDeltaInS){
        editor.putLong("time_delta", timeDeltaInS);
        editor.commit();
    }
    public long getTimeDeltaInS(){
        return mPreferences.getLong("time_delta", 0L);
    }
    public void setRegisterVersion(String registerVersion){
        editor.putString("register_version", registerVersion);
        editor.commit();
    }
    public String getRegisterVersion(){
        return mPreferences.getString("register_version", null);
    }
    public boolean getNeedHelp3() {
        // Help flags like this one default to true, so a help page counts as needed until its
        // setter stores false.
        return mPreferences.getBoolean("need_help3", true);
    }

    public void setNeedHelp3(boolean needhelp) {
        editor.putBoolean("need_help3", needhelp);
        editor.commit();
    }

    public String getZipPhotodPath() {
        // Shares the zip_photo_path key with setZipPhotosPath and returns null if nothing is
        // stored.
        return mPreferences.getString("zip_photo_path", null);
    }

    public void setZipPhotosPath(String path) {
        editor.putString("zip_photo_path", path);
        editor.commit();
    }


    /**
     * 获取字符串参数值
     */
    public String getAttributeString(String paramName, String defaultValue) {
        // The generic accessors work on any key, including the fixed keys used above.
        // SharedPreferences throws ClassCastException if a key is read as a type other than the
        // one it was stored with.
        return mPreferences.getString(paramName, defaultValue);
    }

    /**
     * 存储字符串参数值
     */
    public void setAttributeString(String paramName, String paramValue) {
        editor.putString(paramName, paramValue);
        editor.commit();
    }
    public void setAttributeFloat(String paramName, Float paramValue) {
        // The boxed Float is unboxed here, so a null paramValue throws NullPointerException. The
        // Integer and Long setters below behave the same way.
        editor.putFloat(paramName, paramValue);
        editor.commit();

    }

    public Float getAttributeFloat(String paramName, Float defaultValue) {
        // A null defaultValue is unboxed before getFloat runs, so it throws NullPointerException
        // even when the key exists. The Integer and Long getters behave the same way.
        return mPreferences.getFloat(paramName, defaultValue);
    }

    /**
     * 获取整数参数值
     */
    public Integer getAttributeInt(String paramName, Integer defaultValue) {
        return mPreferences.getInt(paramName, defaultValue);
    }

    /**
     * 存储整数参数值
     */
    public void setAttributeInt(String paramName, Integer paramValue) {
        editor.putInt(paramName, paramValue);
        editor.commit();
    }

    /**
     * 存储长整数参数值
     */
    public void setAttributeLong(String paramName, Long paramValue) {
        editor.putLong(paramName, paramValue);
        editor.commit();
    }

    /**
     * 获取长整数参数值
     */
    public Long getAttributeLong(String paramName, Long defaultValue) {
        return mPreferences.getLong(paramName, defaultValue);
    }

    /**
     * 获取boolean参数值
     */
    public boolean getAttributeBoolean(String paramName, boolean defaultValue) {
        return mPreferences.getBoolean(paramName, defaultValue);
    }

    /**
     * 存储boolean参数值
     */
    public void setAttributeBoolean(String paramName, boolean paramValue) {
        editor.putBoolean(paramName, paramValue);
        editor.commit();
    }

    /**
     * 获取本地保存路径
     */
    public String getLocalSave() {
        // The default is AppConfig.sdCardRoot with "Movies/" appended directly; no separator is
        // inserted between them.
        return mPreferences.getString("local_save_path", AppConfig.sdCardRoot + "Movies/");
    }

    /**
     * 设置本地保存路径
     */
    public void setLocalSave(String path) {
        editor.putString("local_save_path", path);
        editor.commit();
    }

    public boolean getNeedHelpAdd() {
        return mPreferences.getBoolean("need_help_add", true);
    }

    /**
     * 设置是否需要显示add帮助页面
     */
    public void setNeedHelpAdd(boolean needhelp) {
        editor.putBoolean("need_help_add", needhelp);
        editor.commit();
    }

    public boolean getNeedHelpScenario() {
        return mPreferences.getBoolean("need_help_scenario", true);
    }

    public void setNeedHelpScenario(boolean needhelp) {
        editor.putBoolean("need_help_scenario", needhelp);
        editor.commit();
    }

    /**
     * 是否需要显示template帮助页面
     */
    public boolean getNeedHelpTemplate() {
        return mPreferences.getBoolean("need_help_template", true);
    }

    public void setNeedHelpTemplate(boolean needhelp) {
        editor.putBoolean("need_help_template", needhelp);
        editor.commit();
    }

    // 设置是否需要展示首页弹框
    public void setShowHomeMakePop(boolean needShow) {
        editor.putBoolean("show_home_make_pop", needShow);
        editor.commit();
    }
    //是否展示首页弹窗
    public boolean isShowHomeMakePop() {
        // Unlike the help flags, the popup flags read false until their setter stores true.
        return mPreferences.getBoolean("show_home_make_pop", false);
    }

    //是否得展示VideoTag引导
    public boolean isShowVideoTagGuide() {
        return mPreferences.getBoolean("show_video_tag_guide", true);
    }
    //设置是否引导完video tag
    public void setShowVideoTagGuide(boolean needShow) {
        editor.putBoolean("show_video_tag_guide", needShow);
        editor.commit();
    }
    //设置是否需要展示制作相册弹窗
    public void setShowMakeAlbum(boolean needShow) {
        editor.putBoolean("show_make_album_pop", needShow);
        editor.commit();
    }

    //是否需要展示制作相册弹窗
    public boolean isShowMakeAlbum() {
        return mPreferences.getBoolean("show_make_album_pop", false);
    }
    //设置是否需要展示制作影片弹窗
    public void setShowMakeFilm(boolean needShow) {
        editor.putBoolean("show_make_film_pop", needShow);
        editor.commit();
    }

    //是否需要展示制作影片弹窗，读取为true后即重置为false
    public boolean isShowMakeFilm() {
        // The reset goes through setShowMakeFilm, so it is committed before true is returned. A
        // second call then returns false until the flag is set again.
        boolean needShow = mPreferences.getBoolean("show_make_film_pop", false);
        if(needShow){
            setShowMakeFilm(false);
        }
        return needShow;
    }
    //是否需要显示答题提示弹窗
    public boolean isShowQuizTip(){
        return mPreferences.getBoolean("show_quiz_tip",true);
    }

    public void setShowQuizTip(boolean showQuiz){
        editor.putBoolean("show_quiz_tip",showQuiz);
        editor.commit();
    }

    public void setLiveIMHidden(boolean hidden) {
        editor.putBoolean("live_im_hidden", hidden);
        editor.commit();
    }

    public boolean getLiveIMHidden() {
        return mPreferences.getBoolean("live_im_hidden", false);
    }

    public boolean isNeedShowLiveBeautyTip(){
        return mPreferences.getBoolean("show_live_beauty_tip", true);
    }

    public void setNeedShowLiveBeautyTip(boolean show){
        editor.putBoolean("show_live_beauty_tip", show);
        editor.commit();
    }

    public String getUpdateDetail() {
        return mPreferences.getString("update_detail", "");
    }

    public void setUpdateDetail(String detail) {
        editor.putString("update_detail", detail);
        editor.commit();
    }

    public void setBoolean(String key,boolean value){
        editor.putBoolean(key,value);
        editor.commit();

    }

    /**
     * Pairs with setBoolean for arbitrary keys; an absent key reads false.
     */
    public boolean getBooleanDefaultFalse(String key){
        return mPreferences.getBoolean(key,false);
    }

    /**
     * Public key-name constants for callers; no method in this class refers to them.
     */
    public static final String ADD_ITEMS_LIST = "ADD_ITEMS_LIST";
    public static final String STATS_URL_KEY = "STATS_URL_KEY";
    public static final String STATS_COUNT_KEY = "STATS_COUNT_KEY";
    public static final String STATS_INTERVEL_KEY = "STATS_INTERVEL_KEY";

    /**
     * The guide_* strings are non-final public instance fields on the single INSTANCE, so any
     * caller can reassign them. No method in this class reads them.
     */
    public String guide_new_album_photo1 ="new_album_photo1";
    public String guide_new_album_photo2 ="new_album_photo2";
    public String guide_new_album_photo_rotate = "new_album_photo_preview";
    public String guide_new_album_edit = "new_album_edit";
    public String guide_new_album_edit_text = "new_album_edit_text";
    public String guide_new_album_edit_order = "new_album_edit_order";
    public String guide_new_album_edit_order2 = "new_album_edit_order2";
    public String guide_new_album_video_crop = "new_album_video_crop";
    public String guide_new_album_template = "new_album_template";
    public String guide_new_album_music = "new_album_music";
    public String guide_new_album_create = "new_album_create";
    public String guide_new_album_switch_origin_music = "new_album_switch_origin_music";
    public String guide_new_album_text_edit = "new_album_text_edit";
    public String guide_new_album_text_style = "new_album_text_style";
    public String guide_new_album_text_effect = "new_album_text_effect";
    public String guide_new_album_text_confirm = "new_album_text_confirm";
    public String guide_music_1 = "guide_music_1";
    public String guide_music_2 = "guide_music_2";
    public String guide_music_3 = "guide_music_3";


}
