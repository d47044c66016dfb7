/*
 * Pairs a string key with an integer requirement level; nothing in this class compares that level
 * with a user's.
 */
package cn.galvivo.bean;

/**
 * 根据相关需求，处理是否显示某控件
 */
public class PriRequirement {
    private String key;
    private int requirement;//用户可见程度的等级要求

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getRequirement() {
        return requirement;
    }

    public void setRequirement(int requirement) {
        this.requirement = requirement;
    }
}
