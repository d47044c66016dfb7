/*
 * Carries the detail of one custom template: name, description, logo, preview video, availability
 * with an alert message and a no_jump flag, plus a list of input fields, each with hint, min, max
 * and type. Both this class and its ContentBean rows are Parcelable, so the whole detail, nested
 * list included, can be written to a Parcel and rebuilt from it. The layout is fixed by
 * writeToParcel and mirrored field for field by the protected Parcel constructors.
 */
package cn.galvivo.modules.short_film.bean;

import android.os.Parcel;
import android.os.Parcelable;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class CustomListDetailInfo implements Parcelable, BaseBean {


    private String alert_msg;
    private boolean available;
    private boolean no_jump;
    private String desc;
    private String logo_url;
    private String name;
    private String preview_video;
    private List<ContentBean> content;

    public String getAlert_msg() {
        return alert_msg;
    }

    public void setAlert_msg(String alert_msg) {
        this.alert_msg = alert_msg;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLogo_url() {
        return logo_url;
    }

    public void setLogo_url(String logo_url) {
        this.logo_url = logo_url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPreview_video() {
        return preview_video;
    }

    public void setPreview_video(String preview_video) {
        this.preview_video = preview_video;
    }

    public List<ContentBean> getContent() {
        return content;
    }

    public void setContent(List<ContentBean> content) {
        this.content = content;
    }

    public boolean isNo_jump() {
        return no_jump;
    }

    public void setNo_jump(boolean no_jump) {
        this.no_jump = no_jump;
    }

    /**
     * Rebuilds a detail through the protected Parcel constructor; newArray only allocates an empty
     * array of the requested size.
     */
    public static final Creator<CustomListDetailInfo> CREATOR = new Creator<CustomListDetailInfo>() {
        @Override
        public CustomListDetailInfo createFromParcel(Parcel in) {
            return new CustomListDetailInfo(in);
        }

        @Override
        public CustomListDetailInfo[] newArray(int size) {
            return new CustomListDetailInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.alert_msg);
        // Booleans go in as one byte each, 1 for true and 0 for false; the reader maps any
        // non-zero byte back to true.
        dest.writeByte(this.available ? (byte) 1 : (byte) 0);
        dest.writeByte(this.no_jump ? (byte) 1 : (byte) 0);
        dest.writeString(this.desc);
        dest.writeString(this.logo_url);
        dest.writeString(this.name);
        dest.writeString(this.preview_video);
        // The content list is written last, with each ContentBean laid out by its own
        // writeToParcel, so its fields sit nested inside this stream.
        dest.writeTypedList(this.content);
    }

    public CustomListDetailInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them: alert_msg, the two flag bytes,
     * four strings, then the list. Reordering either side shifts every later value into the wrong
     * field.
     */
    protected CustomListDetailInfo(Parcel in) {
        this.alert_msg = in.readString();
        this.available = in.readByte() != 0;
        this.no_jump = in.readByte() != 0;
        this.desc = in.readString();
        this.logo_url = in.readString();
        this.name = in.readString();
        this.preview_video = in.readString();
        // Uses ContentBean.CREATOR to rebuild each element, matching the writeTypedList call on
        // the write side.
        this.content = in.createTypedArrayList(ContentBean.CREATOR);
    }

    /**
     * One input field of the template; min and max are held as strings, so any numeric check needs
     * parsing first.
     */
    public static class ContentBean implements Parcelable, BaseBean {

        private String hint;
        private String max;
        private String min;
        private String type;

        public String getHint() {
            return hint;
        }

        public void setHint(String hint) {
            this.hint = hint;
        }

        public String getMax() {
            return max;
        }

        public void setMax(String max) {
            this.max = max;
        }

        public String getMin() {
            return min;
        }

        public void setMin(String min) {
            this.min = min;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * This is the creator the parent's createTypedArrayList relies on to rebuild each row.
         */
        public static final Creator<ContentBean> CREATOR = new Creator<ContentBean>() {
            @Override
            public ContentBean createFromParcel(Parcel in) {
                return new ContentBean(in);
            }

            @Override
            public ContentBean[] newArray(int size) {
                return new ContentBean[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order here is hint, max, min, type, the same order the Parcel constructor reads.
            dest.writeString(this.hint);
            dest.writeString(this.max);
            dest.writeString(this.min);
            dest.writeString(this.type);
        }

        public ContentBean() {
        }

        protected ContentBean(Parcel in) {
            this.hint = in.readString();
            this.max = in.readString();
            this.min = in.readString();
            this.type = in.readString();
        }
    }
}
