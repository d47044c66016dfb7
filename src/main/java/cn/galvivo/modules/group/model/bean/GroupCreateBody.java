/*
 * Carries the four fields of a group-creation request and can be passed between Android components
 * as a Parcelable; the public no-argument constructor builds an empty body that is then filled
 * field by field.
 */
package cn.galvivo.modules.group.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import cn.galvivo.bean.BaseBean;

public class GroupCreateBody implements Parcelable, BaseBean {

    public String cat_id;
    public String logo_path;
    public String group_name;
    public String apply_reason;

    public GroupCreateBody() {
        super();
    }

    /**
     * Reads the strings in the same order that writeToParcel writes them, so adding or reordering
     * a field means changing both together.
     */
    protected GroupCreateBody(Parcel in) {
        cat_id = in.readString();
        logo_path = in.readString();
        group_name = in.readString();
        apply_reason = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cat_id);
        dest.writeString(logo_path);
        dest.writeString(group_name);
        dest.writeString(apply_reason);
    }

    public static final Creator<GroupCreateBody> CREATOR = new Creator<GroupCreateBody>() {
        @Override
        public GroupCreateBody createFromParcel(Parcel in) {
            return new GroupCreateBody(in);
        }

        @Override
        public GroupCreateBody[] newArray(int size) {
            return new GroupCreateBody[size];
        }
    };
}
