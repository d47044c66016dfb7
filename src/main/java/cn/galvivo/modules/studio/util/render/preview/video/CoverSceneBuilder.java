package cn.galvivo.modules.studio.util.render.preview.video;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.render.preview.RenderAdapter;
import cn.galvivo.server.bean.film.ConfBack;
import cn.galvivo.server.bean.film.Cover;
import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.parent.Conf;
import cn.galvivo.server.handler.film.TransitionConfig;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.PinyinUtil;

import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.bean.section.SectionDataBean;
import com.galmelix.zhang.gles20.consts.RenderConst;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the credits cover section, with labels in a left column and names in a right column.
 */
public class CoverSceneBuilder extends RenderParamConverter {

    //--------  构造单例  -----------

    private static CoverSceneBuilder instance = null;

    public static CoverSceneBuilder getInstance() {
        if (instance == null) {
            instance = new CoverSceneBuilder();
        }
        return instance;
    }

    private CoverSceneBuilder() {
        super();
    }

    /**
     * 构造封面场景参数
     *
     * @param drama 电影配置
     * @param cover 背景参数
     * @return 场景参数
     */
    public SectionDataBean buildCoverScene(Drama drama, Cover cover) {
        // Any exception, such as a missing back video or mask, is printed and turns into a null
        // result, so callers must handle null.
        try {
            SectionDataBean section = new SectionDataBean();
            section.setSectionType(RenderConst.SECTION_TYPE.cover);
            Scenario scenario = new Scenario();
            scenario.setType(2);
            scenario.setHasVoice(false);

            //转场设置
            scenario.setTransition(TransitionConfig.getInstance().createBlackTransition());
            section.setScenario(scenario);

            ConfBack configBack = cover.getBack();
            section.setFrameCount(configBack.getFrameCount());
            section.setName(AppConfig.rootDir + configBack.getVideo().getPath());

            section.setTextType(RenderConst.TextType.fullscreen);
            section.setKeywords(AppConfig.rootDir + cover.getWritingMask().getPath());

            //------------------- 构造名单 -------------------

            List<TextStyle2> translators = new ArrayList<TextStyle2>();
            // Labels alternate localized and English text. The values from extractCredits follow
            // the same order: author, its pinyin, star, its pinyin, co-star, co-star English name.
            String[] labs = new String[] {
                    MyApplication.getResString(R.string.producer), "PRODUCED BY", MyApplication.getResString(R.string.act), "STARRING",
                    MyApplication.getResString(R.string.friendship), "CO-STARRING"
            };

            String[] values = extractCredits(drama);
            int leftCount = labs.length;

            //没有演员名时只显示前两组
            if (!EmptyCheckUtil.isBlankText(values[4])) {
                leftCount = labs.length;
            } else {
                leftCount = labs.length - 2;
            }

            //文章左边的起始坐标y
            int startY = CoverSceneBuilder.this.startY;

            // Each column is half of the landscape width minus the gap. For a width of 1280 that
            // is 594, and the right column then spans 686 to 1280.
            int leftWidth = (RenderConst.sizeLandscape.width() - gapWidth) / 2;
            int leftRight = 0 + leftWidth;

            //左侧标签
            for (int i = 0; i < leftCount; i++) {
                int textFontSize;
                if (i % 2 == 0) {
                    textFontSize = evenFontSize;
                } else {
                    textFontSize = oddFontSize;
                }
                //偶数行与其下的奇数行相隔rowSpacing, 每组之间相隔rowPadding
                int top = startY + (i + 1) / 2 * (rowSpacing + evenFontSize) + i / 2 * (rowPadding + oddFontSize);
                translators.add(createCreditItem(labs[i], leftWidth, textFontSize, textFontSize, Paint.Align.RIGHT, section.getFrameCount(), new Rect(0, top, 0 + leftWidth, top + textFontSize)));
            }

            //构造右边值区域
            for (int i = 0; i < leftCount; i++) {
                int textFontSize;
                if (i % 2 == 0) {
                    textFontSize = evenFontSize;
                } else {
                    textFontSize = oddFontSize;
                }
                // This must match the left-column formula so that labels and values line up.
                int top = startY + (i + 1) / 2 * (rowSpacing + evenFontSize) + i / 2 * (rowPadding + oddFontSize);
                int left = leftRight + gapWidth;
                int right = left + leftWidth;
                int bottom = top + textFontSize;
                String text = values[i];
                // A blank even row falls back to a string resource, and a blank odd row to a fixed
                // English text.
                if (EmptyCheckUtil.isBlankText(text)) {
                    if (i % 2 == 0) {
                        text = MyApplication.getContext().getString(R.string.colorv);
                    } else {
                        text = "Sample Studio";
                    }
                }
                translators.add(createCreditItem(text, leftWidth, textFontSize, textFontSize, Paint.Align.LEFT, section.getFrameCount(), new Rect(left, top, right, bottom)));
            }

            section.setTextStyles(translators);

            return section;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 创建配置条目
     *
     * @param text 字符串
     * @param width 字体内容宽度
     * @param textFontSize 字号
     * @param textSpacing 文字间距
     * @param alignment 文字居左/居右
     * @param frameCount 帧数
     * @param bounds 默认边界
     * @return 文本配置
     */
    private TextStyle2 createCreditItem(String text, int width, int textFontSize, int textSpacing, Paint.Align alignment, int frameCount, Rect bounds) {
        // Both callers also pass the font size as textSpacing, so setHeight and setTextSize
        // receive the same value. The column width goes to setWidth.
        TextStyle2 style = new TextStyle2();
        style.setText(text);
        style.setWidth(width);
        style.setHeight(textFontSize);
        style.setAlignment(alignment);
        style.setTextColor(-1);
        style.setStrokeColor(-16777216);
        style.setTextSize(textSpacing);
        // One fixed position is added for each frame of the section.
        style.setLines(RenderAdapter.INS.getFixedPositionList(bounds, frameCount));
        return style;
    }

    /**
     * 从模版配置中反解析出协作制作名单
     *
     * @param drama 模版配置
     * @return 协助制作名单
     */
    private String[] extractCredits(Drama drama) {
        String headAuthor = "";
        String headStar = "";
        String costar = "";
        String costar_en = "";
        String headAuthor_en = "";
        String headStar_en = "";

        //遍历章节, 寻找关键信息
        List<Scenario> scenarios = drama.getScenarios();
        // Only the first type-1 scenario with a non-blank author settles both names, and the star is
        // replaced along with the author until then. A type-1 scenario without user input throws, which
        // buildCoverScene catches.
        for (Scenario sc : scenarios) {
            int type = sc.getType();
            if (EmptyCheckUtil.isBlankText(headAuthor) && type == 1) {
                headAuthor = sc.getUserInput().getHeadAuthor();
                headStar = sc.getUserInput().getHeadStar();
            }
            // The co-star comes from the first type-5 scenario whose Normal conf has an actor name.
            // Its English name is taken as configured, not converted.
            if (EmptyCheckUtil.isBlankText(costar) && type == 5) {
                Conf conf = sc.getConf();
                if (conf instanceof Normal) {
                    Normal theme = (Normal) conf;
                    if (!TextUtils.isEmpty(theme.getActorName())) {
                        costar = theme.getActorName();
                        costar_en = theme.getActorEnName();
                    }
                }
            }
        }
        // Pinyin is derived only for the two names, and only when they have text.
        if (EmptyCheckUtil.hasText(headAuthor)) {
            headAuthor_en = PinyinUtil.toPinyin(headAuthor, true, true);
        }
        if (EmptyCheckUtil.hasText(headStar)) {
            headStar_en = PinyinUtil.toPinyin(headStar, true, true);
        }
        return new String[] {
                headAuthor, headAuthor_en, headStar, headStar_en, costar, costar_en
        };
    }

    //左右两栏的间隔
    private final int gapWidth = 92;
    //定义y轴起始距离
    private final int startY = 196;
    //定义元信息间隔
    private final int rowSpacing = 8;
    //定义每个元信息的间隔
    private final int rowPadding = 28;
    //偶数行字号
    private final int evenFontSize = 48;
    //奇数行字号
    private final int oddFontSize = 40;
}
