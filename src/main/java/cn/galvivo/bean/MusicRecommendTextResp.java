package cn.galvivo.bean;

import java.util.List;

/**
 * Words the server suggests for a search.
 */
public class MusicRecommendTextResp implements BaseBean {
    public List<String> text_list;
}
