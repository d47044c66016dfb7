/*
 * Stand-in for the Baidu location SDK: one location result, with its type and, when asked for,
 * its address.
 */
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkLocation = 161;

    private int locType = TypeCriteriaException;
    private double latitude;
    private double longitude;
    private String country;
    private String province;
    private String city;
    private String district;

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    void setAddress(String country, String province, String city, String district) {
        this.country = country;
        this.province = province;
        this.city = city;
        this.district = district;
    }
}
