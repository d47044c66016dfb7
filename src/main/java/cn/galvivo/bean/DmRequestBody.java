package cn.galvivo.bean;

import java.util.List;

/**
 * A report to the recommendation service: which items of which scene and trace were shown or
 * watched, and for how long (extend, seconds as text).
 */
public class DmRequestBody implements BaseBean {
    public String scene_id;
    public String trace_id;
    public List<String> item_id;
    public Extend extend = new Extend();

    public static class Extend implements BaseBean {
        public String etime;
        public String watch;
    }
}
