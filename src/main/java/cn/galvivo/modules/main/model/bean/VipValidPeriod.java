/*
 * Holds a list of entries, each with a description, a kind, a used flag and its text.
 */
package cn.galvivo.modules.main.model.bean;

import java.util.List;

public class VipValidPeriod {

    public List<VipInfo> list;

    public static class VipInfo{
        public String desc;
        public boolean used;
        public String kind;
        public String used_text;
    }
}
