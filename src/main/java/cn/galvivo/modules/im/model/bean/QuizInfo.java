package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;

import java.io.Serializable;

/**
 * A group quiz: its question, whether answering or the whole quiz has ended, and the ranking and
 * history pages. Handed to the quiz screen, so it is serializable.
 */
public class QuizInfo implements BaseBean {
    public String error_msg;
    public String tim_group_id;
    public boolean quiz_end;
    public boolean answer_end;
    public String quiz_rank_url;
    public String history_url;
    public Quiz quiz_info;

    public static class Quiz implements BaseBean, Serializable {
        public String content;
        public String end_time;
        /** Set once the user's answer got the red packet. */
        public boolean rec_red_pac;
    }
}
