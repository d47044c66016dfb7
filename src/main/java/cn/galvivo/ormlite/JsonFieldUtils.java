/*
 * Static helpers that read typed values out of an org.json JSONObject, turn Dates into short
 * display strings, and build the local list of saved videos, albums and drafts. Each JSON getter
 * checks has() first and falls back to a default (zero, false, empty string or null) when the
 * field is missing or can't be read as the asked type, so callers never see a JSONException.
 * fillLocalSlideAndDraft loads rows through the singleton DAOs, drops slides flagged as deleted
 * and appends drafts. ListSort then orders everything newest first, dating each item through the
 * private getDate(Object).
 */
package cn.galvivo.ormlite;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.ormlite.dao.AlbumDao;
import cn.galvivo.ormlite.dao.DraftDao;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFieldUtils {

    /**
     * Returns 0 both when the field is absent and when its value cannot be read as an int, so a
     * stored 0 and a missing field look the same to the caller.
     */
    public static Integer getInteger(JSONObject json, String fieldName) {
        Integer integer = 0;
        if (json.has(fieldName)) try {integer = json.getInt(fieldName);} catch (JSONException ignore) {}
        return integer;
    }

    /**
     * Reads the value as a double and narrows it to float; an absent or unreadable field gives 0.
     */
    public static Float getFloat(JSONObject json, String fieldName) {
        Double d = 0d;
        if (json.has(fieldName)) try {
            d = json.getDouble(fieldName);
        } catch (JSONException ignore) {}
        return d.floatValue();
    }

    public static Double getDouble(JSONObject json, String fieldName) {
        Double d = 0d;
        if (json.has(fieldName)) try {
            d = json.getDouble(fieldName);
        } catch (JSONException ignore) {}
        return d;
    }

    public static Long getLong(JSONObject json, String fieldName) {
        Long l = 0L;
        if (json.has(fieldName)) try {
            l = json.getLong(fieldName);
        } catch (JSONException ignore) {}
        return l;
    }

    /**
     * Missing or unreadable fields give an empty string rather than null.
     */
    public static String getString(JSONObject json, String fieldName) {
        if (json.has(fieldName)) try {
            return json.getString(fieldName);
        } catch (JSONException ignore) {}
        return "";
    }

    /**
     * Only a value that reads as the integer 1 gives true; 0, other numbers, a missing field or a
     * value that cannot be read as an int all give false, since the broad catch swallows any
     * failure from the read.
     */
    public static Boolean getBoolean(JSONObject json, String fieldName) {
        Boolean bol = false;

        if (json.has(fieldName)) try {
            Integer integer = json.getInt(fieldName);
            bol = integer != null && integer == 1;
        } catch (Exception ignore) {}

        return bol;
    }

    /**
     * Returns null when the field is missing, cannot be read as a string, or is rejected by
     * EmptyCheckUtil.hasText; otherwise the text goes to DateUtils.parseDateTime and its result is
     * returned as is.
     */
    public static Date getDate(JSONObject json, String fieldName) {
        Date date = null;
        if (json.has(fieldName)) try {
            String dateString = json.getString(fieldName);
            if (EmptyCheckUtil.hasText(dateString)) {
                date = DateUtils.parseDateTime(dateString);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Returns the array re-serialized as JSON text, e.g. [1,2], or an empty string when the field
     * is missing or is not an array.
     */
    public static String getList(JSONObject json, String fieldName) {
        String s = "";
        if (json.has(fieldName)) try {
            s = json.getJSONArray(fieldName).toString();
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return s;
    }

    /**
     * 今天 就显示 几点，
     * 昨天 就显示 昨天，
     * 其他 就显示 年月日
     */
    public static String getMySringTime(Date d) {
        // A null date yields an empty string.
        String result = "";

        // One Calendar first reads today's day of year, then is moved to d, and the two
        // day-of-year numbers are compared; e.g. today 100 and d on 99 gives the yesterday
        // resource, while d on 98 gives yyyy-MM-dd.
        if (d != null) {
            Calendar calendar = Calendar.getInstance();
            int todayDate = calendar.get(Calendar.DAY_OF_YEAR);

            calendar.setTime(d);
            int messageDate = calendar.get(Calendar.DAY_OF_YEAR);

            if (messageDate == todayDate) {
                result = DateUtils.formatDateWith(d, "HH:mm");
            } else if (todayDate - messageDate == 1) {
                result = MyApplication.getResString(R.string.yestoday);
            } else result = DateUtils.formatDateWith(d, "yyyy-MM-dd");
        }

        return result;
    }

    /**
     * 聊天界面显示的日期
     */
    public static String getChatSringTime(Date d) {
        String result = "";
        if (d != null) {
            result = DateUtils.formatDateTime(d);
            // Strips from the full text any part equal to the first 11 characters of the current
            // moment's date-time text, then any part equal to the first 5 characters of today's
            // date text, so pieces shared with now drop out; both substring calls need DateUtils
            // output at least that long.
            result = result.replace(DateUtils.formatDateTime(new Date()).substring(0, 11), "");
            result = result.replace(DateUtils.formatDate(new Date()).substring(0, 5), "");
        }
        return result;
    }

    public static void fillLocalSlideAndDraft(List<Object> items) {

        // The list is emptied first, so it is rebuilt from the database on every call and any
        // earlier contents are lost.
        items.clear();

        items.addAll(VideoDao.getInstance().findAll());              // 添加 视频 slide
        items.addAll(AlbumDao.getInstance().findAll());              // 添加 电子相册 slide

        // The filter runs before drafts are appended because the loop casts every item to Slide;
        // at this point the list holds only video and album rows.
        List<Object> deteleObjects = new ArrayList<>();
        for (Slide slide : (List<Slide>) (List) items) {
            if (slide.getDeleteFlag() == true) {
                deteleObjects.add(slide);
            }
        }
        items.removeAll(deteleObjects);                                    // 移除已标记删除的 slide
        items.addAll(DraftDao.getInstance().findByType(Integer.valueOf(5)));    // 添加 草稿
        items.addAll(DraftDao.getInstance().findByType(Integer.valueOf(7)));    // 添加 草稿
        ListSort(items);
    }


    /**
     * Sorts newest first: null items and items without a date go to the end, otherwise the later
     * time comes first; e.g. a slide created at 10:00 against a draft saved at 11:00 compares to
     * 1, so the draft is placed ahead.
     */
    private static void ListSort(List<Object> items) {

        Collections.sort(items, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                if (lhs == null && rhs == null) {
                    return 0;
                } else if (lhs == null) {
                    return 1;
                } else if (rhs == null) {
                    return -1;
                }

                Date lhsDate = getDate(lhs);
                Date rhsDate = getDate(rhs);

                if (lhsDate == null && rhsDate == null) {
                    return 0;
                } else if (lhsDate == null) {
                    return 1;
                } else if (rhsDate == null) {
                    return -1;
                }

                if (lhsDate.getTime() > rhsDate.getTime()) return -1;
                else if (lhsDate.getTime() < rhsDate.getTime()) return 1;
                else return 0;
            }
        });

    }

    /**
     * Slides are dated by creation time and drafts by save time; any other object is dated now,
     * which sorts it ahead of every older entry.
     */
    private static Date getDate(Object object){
        if(object instanceof Slide){
            return ((Slide)object).getCreatedAt();
        }else if(object instanceof Draft){
            return ((Draft)object).getSavedAt();
        }
        return new Date();
    }


}
