package cn.galvivo.bean;

import java.util.List;

/**
 * One message of a live show's recorded chat, as the IM service exports it: who sent it, when
 * (seconds), and its parts (text, or custom data as JSON text).
 */
public class BarrageBean implements BaseBean {
    public FromAccount From_Account;
    public int MsgTime;
    public List<MsgBody> MsgBody;

    public static class FromAccount implements BaseBean {
        public String id;
        public String name;
    }

    public static class MsgBody implements BaseBean {
        public String MsgType;
        public MsgContent MsgContent;
    }

    public static class MsgContent implements BaseBean {
        public String Text;
        public String Data;
    }
}
