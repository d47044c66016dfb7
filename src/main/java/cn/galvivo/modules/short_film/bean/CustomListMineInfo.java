package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * One page of the custom-made (AE) videos the user ordered.
 */
public class CustomListMineInfo implements BaseBean {
    private List<AeVideoListBean> ae_video_list;

    public List<AeVideoListBean> getAe_video_list() {
        return ae_video_list;
    }

    public static class AeVideoListBean implements BaseBean {
        private String ae_id;
        private String name;
        private String logo_url;

        public String getAe_id() {
            return ae_id;
        }

        public String getName() {
            return name;
        }

        public String getLogo_url() {
            return logo_url;
        }
    }
}
