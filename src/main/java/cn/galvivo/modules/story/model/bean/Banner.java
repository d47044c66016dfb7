/*
 * Carries one banner entry (an image link, a title and a raw HashMap of routing data) and lets it
 * pass between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * handle the three fields in the same order, with the route map carried as a Serializable.
 */
package cn.galvivo.modules.story.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import cn.galvivo.bean.BaseBean;

import java.util.HashMap;

public class Banner implements Parcelable,BaseBean{

    /**
     * 图片链接
     */
    private String logo_url;

    /**
     * 路由信息
     */
    private HashMap route;

    /**
     * banner title
     */
    private String title;
    public String getLogo_url() {
        return logo_url;
    }

    public void setLogo_url(String logo_url) {
        this.logo_url = logo_url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public HashMap getRoute() {
        return route;
    }

    public void setRoute(HashMap route) {
        this.route = route;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(logo_url);
        parcel.writeSerializable(route);
        parcel.writeString(title);

    }
    /**
     * Android uses this creator to rebuild Banner instances and arrays from a Parcel, delegating
     * each instance to the protected constructor.
     */
    public static final Creator<Banner> CREATOR = new Creator<Banner>() {
        @Override
        public Banner createFromParcel(Parcel parcel) {
            return new Banner(parcel);
        }

        @Override
        public Banner[] newArray(int i) {
            return new Banner[i];
        }
    };

    public Banner() {
    }

    protected Banner(Parcel in) {
        this.logo_url = in.readString();
        this.route = (HashMap)in.readSerializable();
        this.title = in.readString();
    }
}
