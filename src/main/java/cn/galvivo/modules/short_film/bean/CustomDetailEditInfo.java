/*
 * Groups the request and response shapes for editing a custom template's details. The request
 * carries a list of items, each holding one string value. The response returns a task id with an
 * estimated time and is Parcelable.
 */
package cn.galvivo.modules.short_film.bean;

import android.os.Parcel;
import android.os.Parcelable;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class CustomDetailEditInfo implements BaseBean {


    /**
     * 具体编辑内容的入参
     */
    public static class CustomDetailEditRequestInfo implements BaseBean {


        public List<CustomDetailEditItemInfo> content;

        public static class CustomDetailEditItemInfo implements BaseBean {

            /**
             * Starts as an empty string, so an item whose value is never set still holds "" rather
             * than null.
             */
            public String value = "";

        }

    }


    /**
     * 具体编辑内容的出参
     */
    public static class CustomDetailEditResponseInfo implements Parcelable, BaseBean {

        private String task_id;
        private double estimated_time;

        public String getTask_id() {
            return task_id;
        }

        public void setTask_id(String task_id) {
            this.task_id = task_id;
        }

        public double getEstimated_time() {
            return estimated_time;
        }

        public void setEstimated_time(double estimated_time) {
            this.estimated_time = estimated_time;
        }

        /**
         * Rebuilds instances through the protected Parcel constructor; newArray only allocates an
         * empty array.
         */
        public static final Creator<CustomDetailEditResponseInfo> CREATOR = new Creator<CustomDetailEditResponseInfo>() {
            @Override
            public CustomDetailEditResponseInfo createFromParcel(Parcel in) {
                return new CustomDetailEditResponseInfo(in);
            }

            @Override
            public CustomDetailEditResponseInfo[] newArray(int size) {
                return new CustomDetailEditResponseInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes task_id before estimated_time; the Parcel constructor reads them back in this
            // same order, so the two must change together.
            dest.writeString(this.task_id);
            dest.writeDouble(this.estimated_time);
        }

        public CustomDetailEditResponseInfo() {
        }

        protected CustomDetailEditResponseInfo(Parcel in) {
            this.task_id = in.readString();
            this.estimated_time = in.readDouble();
        }


    }
}
