package cn.galvivo.bean.help;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * The help centre: the frequently asked questions and all questions.
 */
public class QuestionResponse implements BaseBean {
    private List<Question> frequently;
    private List<Question> questions;

    public List<Question> getFrequently() {
        return frequently;
    }

    public List<Question> getQuestions() {
        return questions;
    }
}
