package cn.galvivo.modules.studio.util.slide.render.handler.film;

import cn.galvivo.server.bean.film.ConfText;
import cn.galvivo.server.bean.film.Writting;

import java.util.List;

/**
 * A cover's text conf: its floor and mask images and the writtings (title, author, credit) that
 * HeadTextLayer draws.
 */
public class ExpressSectionHeadText extends ConfText {
    private List<Writting> writtings;

    public List<Writting> getWrittings() {
        return writtings;
    }

    public void setWrittings(List<Writting> writtings) {
        this.writtings = writtings;
    }
}
