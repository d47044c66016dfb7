/*
 * Holds the result of a group-creation request (a title, a description, an info URL and a create
 * flag) and is Parcelable.
 */
package cn.galvivo.modules.group.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import cn.galvivo.bean.BaseBean;

public class GroupCreateResponse implements Parcelable, BaseBean {


    public String title;
    public String desc;
    public String info_url;
    public boolean create_flag;

    /**
     * Only title and desc cross a parcel, read in the order writeToParcel writes them; an instance
     * rebuilt from a parcel has info_url null and create_flag false.
     */
    protected GroupCreateResponse(Parcel in) {
        title = in.readString();
        desc = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(desc);
    }

    public static final Creator<GroupCreateResponse> CREATOR = new Creator<GroupCreateResponse>() {
        @Override
        public GroupCreateResponse createFromParcel(Parcel in) {
            return new GroupCreateResponse(in);
        }

        @Override
        public GroupCreateResponse[] newArray(int size) {
            return new GroupCreateResponse[size];
        }
    };
}
