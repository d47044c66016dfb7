/*
 * Holds a list of font entries for the short-film text feature. Each entry carries its download
 * state and the local and cloud locations of its thumbnail and font file. Font can move between
 * Android components as a Parcelable and can also be written with Java serialization. The parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must be
 * changed together.
 */
package cn.galvivo.modules.short_film.bean;

import android.os.Parcel;
import android.os.Parcelable;

import cn.galvivo.bean.BaseBean;

import java.io.Serializable;
import java.util.List;

public class TextFontBean implements BaseBean{
    public List<Font> table;

    public static class Font implements Parcelable,BaseBean,Serializable {

        public String font_id;
        /**
         * 字体缩略图路径（已下载）
         */
        public String pic_0;
        public String pic_1;
        /**
         * 字体影片文件路径（已下载）
         */
        public String config_path;
        /**
         * 字体云下载 url
         */
        public String config_url;
        /**
         * 字体影片文件 etag（已下载）
         */
        public String config_etag;
        /**
         * 字体影片文件云端 code
         */
        public String cloud_code;

        /**
         * Both download flags start false. The status field starts at -1 until other code assigns
         * it.
         */
        public boolean isDownload;
        public boolean isDownloading = false;
        public int status = -1;
        public Font() {
        }

        /**
         * Reads seven strings, then two flag bytes, then one int. Any nonzero byte counts as true.
         */
        protected Font(Parcel in) {
            font_id = in.readString();
            pic_0 = in.readString();
            pic_1 = in.readString();
            config_path = in.readString();
            config_url = in.readString();
            config_etag = in.readString();
            cloud_code = in.readString();
            isDownload = in.readByte() != 0;
            isDownloading = in.readByte() != 0;
            status = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(font_id);
            dest.writeString(pic_0);
            dest.writeString(pic_1);
            dest.writeString(config_path);
            dest.writeString(config_url);
            dest.writeString(config_etag);
            dest.writeString(cloud_code);
            // Each boolean is packed into one byte, 1 or 0, which matches the != 0 test used when
            // reading.
            dest.writeByte((byte)(isDownload?1:0));
            dest.writeByte((byte)(isDownloading?1:0));
            dest.writeInt(status);
        }

        @Override
        public int describeContents() {
            // Returns 0 because the content holds no file descriptors or other special objects.
            return 0;
        }

        /**
         * Android looks up this static field to rebuild Font objects from a parcel. newArray gives
         * the typed arrays that parcel readers allocate.
         */
        public static final Creator<Font> CREATOR = new Creator<Font>() {
            public Font createFromParcel(Parcel in) {
                return new Font(in);
            }

            public Font[] newArray(int size) {
                return new Font[size];
            }
        };
    }
}
