/*
 * Converts chat messages carried as Tencent IM custom elements, whose payload is JSON with an
 * integer userAction code, to and from the form the chat list draws. Two constructors build
 * outgoing elements: one for the typing status or a JSON share, one for a GIF sticker. The
 * TIMMessage constructor runs parse, which sets type, kind, nickDesc and at most one payload
 * object such as a RedBag or QuizMessage. showMessage then reads those same fields to choose one
 * layout, drawn either in the side bubble or in the centered system area, and getSummary returns
 * nickDesc as the list text. For received messages, parse must therefore run before showMessage or
 * getSummary.
 */
package cn.galvivo.modules.im.model.bean;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.ColorvPlace;
import cn.galvivo.modules.av.presenter.LiveOptionHandler;
import cn.galvivo.modules.im.ui.adapter.MessageAdapter;
import cn.galvivo.net.ApiClient;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.activity.hanlder.SlideActionHandler;
import cn.galvivo.ui.handler.RichTextHandler;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.TypefaceTextView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.TextFormatUtil;
import cn.galvivo.util.ToastUtil;

import com.bumptech.glide.Glide;
import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMMessage;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户自定义消息类
 *
 * 消息格式如下
 * {
 * "userAction":14,//消息类型
 * "actionParam":"EIMAMSG_InputStatus_Ing",//自定义参数
 * }
 */

public class CustomMessage extends Message {

    /**
     * Coarse class set by parse: userAction 14 becomes TYPING and every other recognised code
     * becomes COLORV. INVALID is the value parse starts from, and it remains for an unknown code,
     * for the end-of-input status, or when decoding fails before a branch assigns a type.
     * showMessage draws only COLORV messages.
     */
    public enum Type {
        TYPING,  //正在输入的提示
        COLORV,  //视频的分享信息
        INVALID, //非法类型
    }

    /**
     * Written by parse for received messages and by setType. The outgoing constructors use their
     * Type argument only to choose the payload and do not store it here.
     */
    private Type type;

    /**
     * Payload of a custom_live_message; parse fills only the room id, logo path and name.
     */
    private Live live;
    /**
     * Declared as Slide but parse stores a Video here, so Video must be assignable to Slide. The
     * video card reads the server id, name, logoUrl and logoPath from it.
     */
    private Slide video; //视频对象
    /**
     * Payload of a custom_material_message, filled with id, logo path and name from content.data.
     */
    private Material material; //素材对象
    /**
     * Optional secondary line taken from content.info. When it has text, card titles are limited
     * to one line and the route share card shows its title row.
     */
    private String info;

    /**
     * content.type of the payload. showMessage matches it against fixed strings such as gif,
     * route, redpack or rich_card, so this value, not userAction, picks the layout.
     */
    private String kind;
    /**
     * Summary text for getSummary. The gif and share branches wrap it in square brackets once, so
     * smile becomes [smile] and [smile] is kept as it is. The red-bag, office and image branches
     * fall back to 未知 when it has no text.
     */
    private String nickDesc;


    public Live getLive() {
        return live;
    }

    public void setLive(Live live) {
        this.live = live;
    }

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public Slide getVideo() {
        return video;
    }

    public void setVideo(Slide video) {
        this.video = video;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * userAction codes written into and read back from the payload JSON. 14 is the typing status
     * and 100 the generic share wrapper, and each code from 101 to 111 has its own branch in
     * parse.
     */
    private final int TYPE_TYPING = 14;
    private final int TYPE_COLORV = 100;
    private final int TYPE_GIF = 101;
    private final int TYPE_COLORV_SHARE = 102;
    private final int TYPE_COLORV_QUIT = 103;
    private final int TYPE_COLORV_GUIDE = 104;//引导tip
    private final int TYPE_COLORV_RED_BAG = 105; //红包
    private final int TYPE_COLORV_RED_BAG_TIP = 106; //领取红包的提示
    private final int TYPE_COLORV_OFFICE_TIP = 107; //活动公众号消息
    private final int TYPE_COLORV_IMAGE = 108; //图片消息
    private final int TYPE_COLORV_KEY_WORD_BAG = 109; //口令红包
    private final int TYPE_COLORV_KEY_WORD_TIP = 110; //口令红包领取提示
    private final int TYPE_COLORV_KEY_WORD_PUSH = 111; //私聊口令红包提示

    /**
     * Log tag built from the runtime class name, so any subclass logs under its own simple name.
     */
    private String TAG = this.getClass().getSimpleName();

    /**
     * Builds an outgoing message with one custom element. TYPING writes userAction 14 with the
     * in-progress status. COLORV wraps value, which must be JSON object text, under content with
     * userAction 100. For INVALID, or when value does not parse, customStr stays empty and the
     * element is still added, with zero bytes of data and desc as its description.
     */
    public CustomMessage(Type type, String value, String desc) {
        message = new TIMMessage();
        String customStr = "";
        JSONObject jsonObject = new JSONObject();
        try {
            if (type.equals(Type.TYPING)) {
                jsonObject.put("userAction", TYPE_TYPING);
                jsonObject.put("actionParam", "EIMAMSG_InputStatus_Ing");
                customStr = jsonObject.toString();
            } else if (type.equals(Type.COLORV)) {
                jsonObject.put("userAction", TYPE_COLORV);
                // new JSONObject(value) throws JSONException for text that is not a JSON object.
                // The catch below only logs it, so the message goes out with the empty string as
                // its data.
                jsonObject.put("content", new JSONObject(value));
                customStr = jsonObject.toString();

            }
        } catch (JSONException e) {
            Log.e(TAG, "generate json error");
        }
        TIMCustomElem elem = new TIMCustomElem();
        // getBytes uses the platform default charset, which is UTF-8 on Android and so matches the
        // UTF-8 decoding in parse.
        elem.setData(customStr.getBytes());
        elem.setDesc(desc);
        message.addElement(elem);
    }

    /**
     * Set by the Face constructor and by parse for gif payloads. The gif block of showMessage
     * loads its path from disk.
     */
    private Face face;

    /**
     * Builds an outgoing GIF sticker message with userAction 101 and content.type gif. The face
     * name is sent as both kind and info. data.chs always adds brackets, so a name of smile gives
     * [smile], while a name already written [smile] gives [[smile]]. After a JSONException the
     * object may lack later fields but is still sent.
     */
    public CustomMessage (Face face) {
        JSONObject jsonObject = new JSONObject();
        nickDesc = face.getName();
        // Adds brackets only when the name is not already enclosed in them. A null name passes
        // this test and becomes the string [null].
        if (!(nickDesc != null
                && nickDesc.startsWith("[")
                && nickDesc.endsWith("]"))) {
            nickDesc = "[" + nickDesc + "]";
        }
        message = new TIMMessage();
        JSONObject json = new JSONObject();
        String msgDesc = "[" + face.getName() + "]";
        try {
            json.put("type", "gif");
            json.put("kind", face.getName());
            json.put("info", face.getName());

            JSONObject dataJson = new JSONObject();
            dataJson.put("chs", msgDesc);
            dataJson.put("gif", face.getPath());
            dataJson.put("png", face.getCoverPath());
            dataJson.put("type", 1);
            json.put("data", dataJson);

            jsonObject.put("userAction", TYPE_GIF);
            jsonObject.put("content", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike the first constructor, no description is set on the element; only the JSON bytes
        // are attached.
        byte[]  data = jsonObject.toString().getBytes();
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(data);
        message.addElement(elem);
    }

    /**
     * Holds either a route share card (userAction 102, kind route) or a guide tip (userAction 104,
     * kind guide). The guide branch leaves logoUrl null. route is passed unchanged to
     * UnifyJumpHandler when the card is clicked.
     */
    public static class ShareMessage {
        public String logoUrl;
        public String msgDesc;
        public JSONObject route;
    }

    /**
     * parse creates a new instance for each userAction 103 payload and fills at most one of the
     * four fields, chosen by kind. showMessage passes that one field on to showCenterMessage.
     */
    public static class QuizMessage {

        public AnswerRight answerRight;
        public AnswerState answerEnd;
        public AnswerState answerOut;
        public AnswerTip answerTip;

        /**
         * Filled from data with optString, so a missing key gives an empty string rather than
         * null. tag, user_name and content are joined into one line, and the three color strings
         * go through Color.parseColor.
         */
        public static class AnswerRight {

            public String user_name;
            public String user_id;
            public String user_color;
            public String tag;
            public String tagColor;
            public String content;
            public String content_color;
            public JSONObject route;
        }

        /**
         * Shared by quiz_end and quiz_timeout payloads. question_title comes from the quiz_title
         * key, and question_content and question_answer come from quiz_content and quiz_answer.
         */
        public static class AnswerState {

            public JSONObject route;
            public String title;
            public String question_title;
            public String question_content;
            public String question_answer;
        }

        /**
         * Plain centered tip. tip_color is parsed as a color, and a value that fails to parse
         * leaves the default text color.
         */
        public static class AnswerTip {
            public JSONObject route;
            public String tip_content;
            public String tip_color;
        }

    }

    /**
     * Null unless a 102 route payload or a 104 guide payload carried a data object.
     */
    public ShareMessage shareMessage;

    /**
     * Null unless the payload had userAction 103. For such a payload it is non-null even when no
     * sub-field could be filled.
     */
    public QuizMessage quizMessage;

    /**
     * Assigned for every custom_url_message. Its content and page are set only when both the
     * description and the url have text.
     */
    private UrlMessage urlMessage;

    /**
     * Card filled from a userAction 107 payload and drawn full width in the system message area
     * when kind is rich_card.
     */
    public static class OfficeTip {
        public JSONObject route;
        public String title;
        public String logo_url;
        public String desc;
        public String bottom_desc;
    }

    /**
     * Unlike the other payloads, url, width and height are read from content itself and only route
     * from data. width and height stay strings until showMessage converts them with parseIntSafe.
     */
    public static class ImageTip {
        public JSONObject route;
        public String url;
        public String width;
        public String height;
    }

    /**
     * Filled by both the red bag branch (105) and the keyword red bag branch (109) from the same
     * keys. showMessage tells them apart by kind, redpack or keyword_redpack. code is used only on
     * the keyword click path.
     */
    public static class RedBag {
        public String red_desc; //红包描述
        public String status_desc; //状态描述
        public String office_title; //公众号名字
        public String red_status; //状态
        public String code; //口令红包密码
    }

    /**
     * state is read with optInt, so a missing or non-numeric value gives 0, the plain tip. ids and
     * names are compared as strings against the current user id.
     */
    public static class RedBagTip {
        public String send_user_id; //发送者id
        public String gain_user_id; //领取者id
        public String send_user_name; //发送者名字
        public String gain_user_name; //领取者名字
        public String code; //口令红包密码
        public int state; //0:普通提示 1:领取完毕 2:过期
    }

    /**
     * Each of these stays null unless the matching userAction branch found a data object.
     */
    public RedBag redBag; //红包消息
    public RedBagTip redBagTip; //领取红包tip
    /**
     * Set only from userAction 111 and holds just gain_user_id, code and state; the send fields
     * stay null.
     */
    public RedBagTip redBagTipPush; //消息和领取提示
    public OfficeTip officeTip; //公众号消息
    /**
     * Set for every userAction 108 payload that has a content object, even when its data object is
     * missing.
     */
    private ImageTip mImageTip;

    /**
     * Decodes the element bytes as UTF-8 JSON and dispatches on userAction. type is reset to
     * INVALID first, and each recognised branch sets type before reading content. A JSONException
     * thrown later therefore leaves type set and keeps any fields already assigned. Branches that
     * find no content object return with kind still null.
     */
    private void parse(byte[] data) {
        try {
            type = Type.INVALID;
            // The String constructor that takes a charset name declares
            // UnsupportedEncodingException, a subclass of IOException, which is why the catch
            // lists IOException.
            String customStr = new String(data, "UTF-8");
            JSONObject jsonObject = new JSONObject(customStr);
            // userAction is read through JsonFieldUtils.getInteger. A value matching none of the
            // constants reaches no branch and leaves type INVALID.
            int userAction = JsonFieldUtils.getInteger(jsonObject, "userAction");
            if (userAction == TYPE_TYPING) {
                type = Type.TYPING;
                // getString throws if actionParam is missing, which ends parsing with type already
                // TYPING.
                String param = jsonObject.getString("actionParam");
                // The end-of-input status is turned back into INVALID so showMessage never draws
                // it.
                if (param.equals("EIMAMSG_InputStatus_End")) {
                    type = Type.INVALID;
                }
            } else if (userAction == TYPE_COLORV) {
                type = Type.COLORV;
                JSONObject content = jsonObject.getJSONObject("content");
                // getString throws JSONException for a missing type or kind, so both keys are
                // required here, unlike the optString reads in later branches.
                kind = content.getString("type");
                nickDesc = content.getString("kind");
                if (nickDesc == null) {
                    nickDesc = "未知";
                } else {
                    nickDesc = "[" + nickDesc + "]";
                }
                if (content.has("info")) {
                    info = content.getString("info");
                }
                // Each known kind builds one model object from content.data. An unknown kind
                // leaves all of them null, so showMessage draws nothing for it.
                if ("custom_video_message".equals(kind)) {
                    JSONObject dataJson = content.getJSONObject("data");
                    Video video = new Video();
                    video.setIdInServer(JsonFieldUtils.getInteger(dataJson, "video_id"));
                    video.setLogoPath(JsonFieldUtils.getString(dataJson, "video_logo"));
                    video.setName(JsonFieldUtils.getString(dataJson, "video_name"));
                    video.setRace(JsonFieldUtils.getString(dataJson, "video_race"));
                    video.setLogoUrl(JsonFieldUtils.getString(dataJson, "logo_url"));
                    this.video = video;
                } else if ("custom_material_message".equals(kind)) {
                    JSONObject dataJson = content.getJSONObject("data");
                    Material material = new Material();
                    material.setIdInServer(JsonFieldUtils.getInteger(dataJson, "material_id"));
                    material.setLogoPath(JsonFieldUtils.getString(dataJson, "material_logo"));
                    material.setName(JsonFieldUtils.getString(dataJson, "material_name"));
                    this.material = material;
                } else if ("custom_live_message".equals(kind)) {
                    JSONObject dataJson = content.getJSONObject("data");
                    Live live = new Live();
                    live.setRoom_id(JsonFieldUtils.getInteger(dataJson, "room_id"));
                    live.setLogoPath(JsonFieldUtils.getString(dataJson, "live_logo"));
                    live.setName(JsonFieldUtils.getString(dataJson, "live_name"));
                    this.live = live;
                } else if ("custom_url_message".equals(kind)) {
                    JSONObject dataJson = content.getJSONObject("data");
                    String contentStr = dataJson.getString("description");
                    String url = dataJson.getString("url");
                    UrlMessage message = new UrlMessage();
                    // Content and page are copied only as a pair. With either missing, the
                    // UrlMessage keeps whatever its own defaults are but is still stored.
                    if (EmptyCheckUtil.hasText(contentStr) && EmptyCheckUtil.hasText(url)) {
                        message.setContent(contentStr);
                        message.setPage(url);
                    }
                    urlMessage = message;
                }

            } else if (userAction == TYPE_GIF) {
                // GIF payloads are also classed COLORV. The face is built only when kind is gif,
                // and data.chs, png and gif are all required keys.
                type = Type.COLORV;
                JSONObject content = jsonObject.getJSONObject("content");
                kind = content.getString("type");
                nickDesc = content.getString("kind");
                if (nickDesc == null) {
                    nickDesc = "未知";
                } else {
                    if (!(nickDesc != null
                            && nickDesc.startsWith("[")
                            && nickDesc.endsWith("]"))) {
                        nickDesc = "[" + nickDesc + "]";
                    }
                }
                if (content.has("info")) {
                    info = content.getString("info");
                }
                if ("gif".equals(kind)) {
                    face = new Face();
                    JSONObject dataJson = content.getJSONObject("data");
                    face.setName(dataJson.getString("chs"));
                    face.setCoverPath(dataJson.getString("png"));
                    face.setPath(dataJson.getString("gif"));
                }

            } else if (userAction == TYPE_COLORV_SHARE) {
                type = Type.COLORV;

                // This branch reads with opt methods, which return empty strings or null for
                // missing keys instead of throwing.
                JSONObject content = jsonObject.optJSONObject("content");
                kind = content.optString("type");
                nickDesc = content.optString("kind");
                if (nickDesc == null) {
                    nickDesc = "未知";
                } else {
                    if (!(nickDesc != null
                            && nickDesc.startsWith("[")
                            && nickDesc.endsWith("]"))) {
                        nickDesc = "[" + nickDesc + "]";
                    }
                }
                if (content.has("info")) {
                    info = content.optString("info");
                }
                // Only kind route fills shareMessage here, and only when data is an object.
                // logo_url, desc and route are copied.
                if ("route".equals(kind)) {
                    JSONObject dataJson = content.optJSONObject("data");
                    if (dataJson != null) {
                        shareMessage = new ShareMessage();
                        shareMessage.logoUrl = dataJson.optString("logo_url");
                        shareMessage.msgDesc = dataJson.optString("desc");
                        shareMessage.route = dataJson.optJSONObject("route");
                    }

                }

            } else if (userAction == TYPE_COLORV_QUIT) {
                type = Type.COLORV;

                // The quiz branch and the guide branch leave nickDesc without added brackets.
                JSONObject content = jsonObject.optJSONObject("content");
                kind = content.optString("type");
                nickDesc = content.optString("kind");
                if (nickDesc == null) {
                    nickDesc = "未知";
                }
                if (content.has("info")) {
                    info = content.optString("info");
                }
                // Created before kind is checked, so quizMessage is non-null for any 103 payload
                // that reaches this line.
                quizMessage = new QuizMessage();
                // Each quiz kind fills a different sub-field. quiz_end and quiz_timeout use the
                // same keys but store into answerEnd and answerOut.
                if ("quiz_answer".equals(kind)) {
                    JSONObject dataJson = content.optJSONObject("data");
                    if (dataJson != null) {
                        QuizMessage.AnswerRight answer = new QuizMessage.AnswerRight();
                        answer.user_id = dataJson.optString("user_id");
                        answer.user_name = dataJson.optString("user_name");
                        answer.user_color = dataJson.optString("user_color");
                        answer.tag = dataJson.optString("tag");
                        answer.tagColor = dataJson.optString("tag_color");
                        answer.content = dataJson.optString("content");
                        answer.content_color = dataJson.optString("content_color");
                        answer.route = dataJson.optJSONObject("route");

                        quizMessage.answerRight = answer;
                    }
                } else if ("quiz_end".equals(kind)) {
                    JSONObject dataJson = content.optJSONObject("data");
                    if (dataJson != null) {
                        QuizMessage.AnswerState state = new QuizMessage.AnswerState();
                        state.title = dataJson.optString("title");
                        state.question_title = dataJson.optString("quiz_title");
                        state.question_content = dataJson.optString("quiz_content");
                        state.question_answer = dataJson.optString("quiz_answer");
                        state.route = dataJson.optJSONObject("route");
                        quizMessage.answerEnd = state;
                    }
                } else if ("quiz_timeout".equals(kind)) {
                    JSONObject dataJson = content.optJSONObject("data");
                    if (dataJson != null) {
                        QuizMessage.AnswerState state = new QuizMessage.AnswerState();
                        state.title = dataJson.optString("title");
                        state.question_title = dataJson.optString("quiz_title");
                        state.question_content = dataJson.optString("quiz_content");
                        state.question_answer = dataJson.optString("quiz_answer");
                        state.route = dataJson.optJSONObject("route");
                        quizMessage.answerOut = state;
                    }
                } else if ("quiz_end_tip".equals(kind)) {
                    JSONObject dataJson = content.optJSONObject("data");
                    if (dataJson != null) {
                        QuizMessage.AnswerTip tipContent = new QuizMessage.AnswerTip();
                        tipContent.tip_content = dataJson.optString("tip_content");
                        tipContent.tip_color = dataJson.optString("tip_color");
                        tipContent.route = dataJson.optJSONObject("route");
                        quizMessage.answerTip = tipContent;
                    }
                }

            } else if (userAction == TYPE_COLORV_GUIDE) {
                type = Type.COLORV;

                JSONObject content = jsonObject.optJSONObject("content");
                kind = content.optString("type");
                nickDesc = content.optString("kind");
                if (nickDesc == null) {
                    nickDesc = "未知";
                }
                if (content.has("info")) {
                    info = content.optString("info");
                }
                // Only kind guide fills shareMessage. No logo is read, so logoUrl stays null for
                // guide tips.
                if ("guide".equals(kind)) {
                    JSONObject dataJson = content.optJSONObject("data");
                    if (dataJson != null) {
                        shareMessage = new ShareMessage();
                        shareMessage.msgDesc = dataJson.optString("desc");
                        shareMessage.route = dataJson.optJSONObject("route");
                    }

                }

            } else if (userAction == TYPE_COLORV_KEY_WORD_BAG) { //口令红包
                type = Type.COLORV;

                JSONObject content = jsonObject.optJSONObject("content");
                // Returning when content is missing leaves type COLORV with kind null, so
                // showMessage matches no block for this message.
                if (content == null) {
                    return;
                }
                kind = content.optString("type");
                nickDesc = content.optString("kind");
                // When EmptyCheckUtil.hasText rejects kind, the summary falls back to 未知. The same
                // fallback repeats in each branch below.
                if (!EmptyCheckUtil.hasText(nickDesc)) {
                    nickDesc = "未知";
                }

                // Copies the same five fields as the userAction 105 branch. code is the value
                // later handed to RedBagPushListener.
                JSONObject dataJson = content.optJSONObject("data");
                if (dataJson != null) {
                    redBag = new RedBag();
                    redBag.red_desc = dataJson.optString("red_desc");
                    redBag.status_desc = dataJson.optString("status_desc");
                    redBag.office_title = dataJson.optString("office_title");
                    redBag.red_status = dataJson.optString("red_status");
                    redBag.code = dataJson.optString("code");
                }
            } else if (userAction == TYPE_COLORV_KEY_WORD_TIP) { //口令红包提示
                type = Type.COLORV;

                JSONObject content = jsonObject.optJSONObject("content");
                if (content == null) {
                    return;
                }
                kind = content.optString("type");
                nickDesc = content.optString("kind");
                if (!EmptyCheckUtil.hasText(nickDesc)) {
                    nickDesc = "未知";
                }

                JSONObject dataJson = content.optJSONObject("data");
                if (dataJson != null) {
                    redBagTip = new RedBagTip();
                    redBagTip.send_user_id = dataJson.optString("send_user_id");
                    redBagTip.gain_user_id = dataJson.optString("gain_user_id");
                    redBagTip.send_user_name = dataJson.optString("send_user_name");
                    redBagTip.gain_user_name = dataJson.optString("gain_user_name");
                    redBagTip.code = dataJson.optString("code");
                    // optInt gives 0 for a missing state, which showMessage treats as the plain
                    // claim tip.
                    redBagTip.state = dataJson.optInt("state");
                }

            } else if (userAction == TYPE_COLORV_OFFICE_TIP) { //公众号消息
                type = Type.COLORV;

                JSONObject content = jsonObject.optJSONObject("content");
                if (content == null) {
                    return;
                }
                kind = content.optString("type");
                nickDesc = content.optString("kind");
                if (!EmptyCheckUtil.hasText(nickDesc)) {
                    nickDesc = "未知";
                }

                JSONObject dataJson = content.optJSONObject("data");
                if (dataJson != null) {
                    officeTip = new OfficeTip();
                    officeTip.title = dataJson.optString("title");
                    officeTip.logo_url = dataJson.optString("logo_url");
                    officeTip.desc = dataJson.optString("desc");
                    officeTip.bottom_desc = dataJson.optString("bottom_desc");
                    officeTip.route = dataJson.optJSONObject("route");
                }
            } else if (userAction == TYPE_COLORV_IMAGE) { //图片消息
                type = Type.COLORV;

                JSONObject content = jsonObject.optJSONObject("content");
                if (content == null) {
                    return;
                }
                kind = content.optString("type");
                nickDesc = content.optString("kind");
                if (!EmptyCheckUtil.hasText(nickDesc)) {
                    nickDesc = "未知";
                }

                // The tip is stored even without data, so an image card is drawn whenever kind is
                // image. Only the click route depends on data.
                ImageTip tip = new ImageTip();
                tip.url = content.optString("url");
                tip.width = content.optString("width");
                tip.height = content.optString("height");

                JSONObject dataJson = content.optJSONObject("data");
                if (dataJson != null) {
                    tip.route = dataJson.optJSONObject("route");
                }
                mImageTip = tip;

            } else if (userAction == TYPE_COLORV_RED_BAG) { //红包
                type = Type.COLORV;

                JSONObject content = jsonObject.optJSONObject("content");
                if (content == null) {
                    return;
                }
                kind = content.optString("type");
                nickDesc = content.optString("kind");
                if (!EmptyCheckUtil.hasText(nickDesc)) {
                    nickDesc = "未知";
                }

                // Writes the same RedBag field as the keyword branch, so a message carries one bag
                // whichever code it used.
                JSONObject dataJson = content.optJSONObject("data");
                if (dataJson != null) {
                    redBag = new RedBag();
                    redBag.red_desc = dataJson.optString("red_desc");
                    redBag.status_desc = dataJson.optString("status_desc");
                    redBag.office_title = dataJson.optString("office_title");
                    redBag.red_status = dataJson.optString("red_status");
                    redBag.code = dataJson.optString("code");
                }
            } else if (userAction == TYPE_COLORV_RED_BAG_TIP) { //领取红包的提示
                type = Type.COLORV;

                JSONObject content = jsonObject.optJSONObject("content");
                if (content == null) {
                    return;
                }
                kind = content.optString("type");
                nickDesc = content.optString("kind");
                if (!EmptyCheckUtil.hasText(nickDesc)) {
                    nickDesc = "未知";
                }

                // Fills the same RedBagTip as the keyword tip branch. showMessage chooses between
                // redpack_gain and keyword_redpack_gain by kind.
                JSONObject dataJson = content.optJSONObject("data");
                if (dataJson != null) {
                    redBagTip = new RedBagTip();
                    redBagTip.send_user_id = dataJson.optString("send_user_id");
                    redBagTip.gain_user_id = dataJson.optString("gain_user_id");
                    redBagTip.send_user_name = dataJson.optString("send_user_name");
                    redBagTip.gain_user_name = dataJson.optString("gain_user_name");
                    redBagTip.code = dataJson.optString("code");
                    redBagTip.state = dataJson.optInt("state");
                }
            } else if (userAction == TYPE_COLORV_KEY_WORD_PUSH) { //私聊口令红包提示
                type = Type.COLORV;

                JSONObject content = jsonObject.optJSONObject("content");
                if (content == null) {
                    return;
                }
                kind = content.optString("type");
                nickDesc = content.optString("kind");
                if (!EmptyCheckUtil.hasText(nickDesc)) {
                    nickDesc = "未知";
                }

                // Only three fields are copied into redBagTipPush; the send ids and names stay
                // null.
                JSONObject dataJson = content.optJSONObject("data");
                if (dataJson != null) {
                    redBagTipPush = new RedBagTip();
                    redBagTipPush.gain_user_id = dataJson.optString("gain_user_id");
                    redBagTipPush.code = dataJson.optString("code");
                    redBagTipPush.state = dataJson.optInt("state");
                }
            }
        } catch (IOException | JSONException e) {
            // A failure is only logged. Fields assigned before it keep their values.
            Log.e(TAG, "parse json error");
        }
    }

    /**
     * Wraps a received message. Only element 0 is inspected. When it is a TIMCustomElem its bytes
     * go through parse; otherwise parse is not called, and type, kind and the payload fields keep
     * their defaults.
     */
    public CustomMessage(TIMMessage message) {
        this.message = message;
        TIMElem elem = message.getElement(0);
        if (elem instanceof TIMCustomElem) {
            TIMCustomElem element = (TIMCustomElem)elem;
            parse(element.getData());
        }
    }

    /**
     * Draws a COLORV message into the holder. After clearView, each block tests one kind string
     * together with its payload object, and since kind holds a single value at most one block
     * draws. Bubble blocks add a view to getBubbleView(holder). The quiz, red-bag tip, office card
     * and image blocks call reSetView and draw into holder.systemMessage, replacing its children.
     */
    @Override
    public void showMessage(MessageAdapter.MessageViewHolder holder, Context context) {
        if (type.equals(Type.COLORV)) {
            clearView(holder);
            if ("custom_video_message".equals(kind) && video != null) {

                View leftView = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.video_message_item, null);
                ImageView cover = (ImageView) leftView.findViewById(R.id.cover);

                TextView name = (TextView) leftView.findViewById(R.id.name);
                // This hasText reads the info field, because the local TextView named info is
                // declared only below. With a subtitle the title gets one line; otherwise it gets
                // up to three.
                if (EmptyCheckUtil.hasText(info)) {
                    name.setSingleLine(true);
                } else {
                    name.setSingleLine(false);
                    name.setMaxLines(3);
                }
                TextView info = (TextView) leftView.findViewById(R.id.info);

                // logoUrl is used when it has text, otherwise logoPath is loaded into the cover.
                ImageLoader.loadImage(context, EmptyCheckUtil.hasText(video.getLogoUrl()) ? video.getLogoUrl() : video.getLogoPath(), 0, cover);
                name.setText(video.getName());
                // this.info reaches the field now that the local view shadows it. A null field
                // leaves the layout's own text in place.
                if (this.info != null) {
                    info.setText(this.info);
                }

                RelativeLayout rl = getBubbleView(holder);
                // WRAP_CONTENT on both axes lets the bubble size itself to the inflated card.
                rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                rl.addView(leftView);
                showStatus(holder);

                // The click opens the video by its server id and passes the chat_detail place name
                // to SlideActionHandler.
                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SlideActionHandler slideActionHandler = new SlideActionHandler(context);
                        slideActionHandler.jumpToVideo(video.getIdInServer(), ColorvPlace.chat_detail.name());
                    }
                });
            }

            if ("custom_material_message".equals(kind) && material != null) {

                View leftView = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.video_message_item, null);
                ImageView cover = (ImageView) leftView.findViewById(R.id.cover);

                TextView name = (TextView) leftView.findViewById(R.id.name);
                if (EmptyCheckUtil.hasText(info)) {
                    name.setSingleLine(true);
                } else {
                    name.setSingleLine(false);
                    name.setMaxLines(3);
                }
                TextView info = (TextView) leftView.findViewById(R.id.info);

                // Same card layout as the video message. logo_url is read directly as a field of
                // Material, and getLogoPath is the fallback.
                ImageLoader.loadImage(context, EmptyCheckUtil.hasText(material.logo_url) ? material.logo_url : material.getLogoPath(), 0, cover);
                name.setText(material.getName());
                if (this.info != null) {
                    info.setText(this.info);
                }

                RelativeLayout rl = getBubbleView(holder);
                rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                rl.addView(leftView);
                showStatus(holder);

                // Material cards only show a toast when clicked; no navigation happens.
                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtil.showToast(context, "素材分享功能暂时关闭");
                    }
                });
            }

            if ("custom_live_message".equals(kind) && live != null) {

                View leftView = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.video_message_item, null);
                ImageView cover = (ImageView) leftView.findViewById(R.id.cover);

                TextView name = (TextView) leftView.findViewById(R.id.name);
                if (EmptyCheckUtil.hasText(info)) {
                    name.setSingleLine(true);
                } else {
                    name.setSingleLine(false);
                    name.setMaxLines(3);
                }
                TextView info = (TextView) leftView.findViewById(R.id.info);

                // Live cards always load logoPath; there is no URL alternative as there is for
                // video.
                ImageLoader.loadImage(context, live.getLogoPath(), 0, cover);
                name.setText(live.getName());
                if (this.info != null) {
                    info.setText(this.info);
                }

                RelativeLayout rl = getBubbleView(holder);
                rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                rl.addView(leftView);
                showStatus(holder);

                // The click starts the live room by the room_id parsed from the payload.
                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LiveOptionHandler liveOptionHandler = new LiveOptionHandler(context);
                        liveOptionHandler.startLive(live.getRoom_id());
                    }
                });
            }

            if ("custom_url_message".equals(kind) && urlMessage != null) {
                // A plain 13sp text bubble in a fixed color shows the URL message's description,
                // not the link itself.
                TextView textView = new TypefaceTextView(MyApplication.getContext());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                textView.setText(urlMessage.getContent());
                textView.setTextColor(Color.parseColor("#61709f"));
                RelativeLayout rl = getBubbleView(holder);
                rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                rl.addView(textView);

                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A page opens only when both the stored page and
                        // RichTextHandler.parseUrl's result have text. The result is sent as an
                        // ACTION_VIEW intent, so the system chooses the app that handles it.
                        if (EmptyCheckUtil.hasText(urlMessage.getPage())) {
                            String page = RichTextHandler.parseUrl(urlMessage.getPage());
                            if (EmptyCheckUtil.hasText(page)) {
                                Uri uriMyBlog = Uri.parse(page);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uriMyBlog);
                                context.startActivity(intent);
                            }

                        }
                    }
                });
                showStatus(holder);
            }

            // The sticker path is appended directly to the root directory, and isWithinDir checks
            // that same joined string. A path whose canonical form leaves the directory is never
            // decoded or loaded from it.
            if ("gif".equals(kind) && face != null) {
                boolean inRootDir = isWithinDir(String.valueOf(AppConfig.rootDir), face.getPath());
                // The bitmap is decoded only to learn the file's pixel size for Glide's override.
                // It is null when the file is missing or cannot be decoded, which sends control to
                // the user-root fallback.
                Bitmap bitmap = inRootDir ? BitmapFactory.decodeFile(AppConfig.rootDir + face.getPath()) : null;
                ImageView iv = new ImageView(context);
                RelativeLayout rl = getBubbleView(holder);
                File file = new File(AppConfig.rootDir + face.getPath());
                if (inRootDir && file.exists() && !file.isDirectory()
                        && bitmap != null) {
                    Glide.with(MyApplication.getContext()).load(AppConfig.rootDir + face.getPath()).override(bitmap.getWidth(), bitmap.getHeight()).into(iv);
                } else if (isWithinDir(String.valueOf(AppConfig.getUserRootDir()), face.getPath())) {
                    Glide.with(MyApplication.getContext()).load(AppConfig.getUserRootDir() + face.getPath()).into(iv);
                }

                rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                rl.addView(iv);
                // Stickers drop the bubble background and hide both send-status views instead of
                // calling showStatus.
                rl.setBackground(null);
                holder.sendErrorIcon.setVisibility(View.GONE);
                holder.sendingProgress.setVisibility(View.GONE);
            }



            if ("route".equals(kind) && shareMessage != null) {
                View leftView = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.item_message_share, null);
                ImageView photo = (ImageView) leftView.findViewById(R.id.iv_message_photo);;
                TextView title = (TextView) leftView.findViewById(R.id.tv_message_title);
                TextView desc = (TextView) leftView.findViewById(R.id.tv_message_desc);
                LinearLayout llTitle = (LinearLayout) leftView.findViewById(R.id.ll_title);

                // The title row appears only when info has text. desc always shows msgDesc, which
                // optString makes empty rather than null.
                if (EmptyCheckUtil.hasText(info)) {
                    llTitle.setVisibility(View.VISIBLE);
                    title.setText("" + info);
                } else {
                    llTitle.setVisibility(View.GONE);
                }

                desc.setText("" + shareMessage.msgDesc);
                // logo_url decides the photo: it is loaded with the placeholder_100_100 drawable
                // when present and hidden otherwise.
                if (EmptyCheckUtil.hasText(shareMessage.logoUrl)) {
                    photo.setVisibility(View.VISIBLE);
                    ImageLoader.loadImageDirect(context, shareMessage.logoUrl, R.drawable.placeholder_100_100, photo);
                } else {
                    photo.setVisibility(View.GONE);
                }


                RelativeLayout rl = getBubbleView(holder);
                rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                rl.addView(leftView);
                // Outgoing share cards switch to the im_right_white background; incoming cards
                // keep the bubble's own background.
                if (message.isSelf()) {
                    rl.setBackgroundResource(R.drawable.im_right_white);
                }
                holder.sendErrorIcon.setVisibility(View.GONE);
                holder.sendingProgress.setVisibility(View.GONE);

                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A share without a route ignores clicks, although the listener is still
                        // attached.
                        if (shareMessage.route != null) {
                            UnifyJumpHandler.INS.jump(context, shareMessage.route, false);
                        }
                    }
                });
            }

            // Each quiz kind also checks its own sub-field, because parse fills only one per
            // message. showCenterMessage therefore receives exactly one non-null argument.
            if ("quiz_answer".equals(kind) && quizMessage != null && quizMessage.answerRight != null) {
                reSetView(holder);
                showCenterMessage(quizMessage.answerRight, null, null, holder.systemMessage);
            }

            if ("quiz_end_tip".equals(kind) && quizMessage != null && quizMessage.answerTip != null) {
                reSetView(holder);
                showCenterMessage(null, null, quizMessage.answerTip, holder.systemMessage);
            }

            if ("quiz_end".equals(kind) && quizMessage != null && quizMessage.answerEnd != null) {
                reSetView(holder);
                showCenterMessage(null, quizMessage.answerEnd, null, holder.systemMessage);
            }

            if ("quiz_timeout".equals(kind) && quizMessage != null && quizMessage.answerOut != null) {
                reSetView(holder);
                showCenterMessage(null, quizMessage.answerOut, null, holder.systemMessage);
            }

            if ("guide".equals(kind) && shareMessage != null) {
                View leftView = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.item_message_guide, null);
                ImageView iv = (ImageView) leftView.findViewById(R.id.iv_pic);;
                TextView guideText = (TextView) leftView.findViewById(R.id.tv_guide);;
                TextView guideCheckText = (TextView) leftView.findViewById(R.id.tv_guide_check);

                guideText.setText(shareMessage.msgDesc);

                // The guide card is 52 percent of the screen width, cast down to an int. On a
                // 1080-pixel-wide screen that is 1080 × 0.52 = 561.6, so 561 pixels.
                leftView.setLayoutParams(new ViewGroup.LayoutParams((int)(MyApplication.getScreenRect().width() * 0.52),
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                RelativeLayout rl = getBubbleView(holder);
                rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                rl.addView(leftView);

                // The listener is attached only when a route exists, so a guide without one is not
                // clickable.
                if (shareMessage.route != null) {
                    rl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UnifyJumpHandler.INS.jump(context, shareMessage.route, false);
                        }
                    });
                }

                showStatus(holder);
            }

            if ("redpack".equals(kind) && redBag != null) {

                RelativeLayout rl = getBubbleView(holder);
                rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                rl.setOnClickListener(null);
                if (message.isSelf()) {
                    TextView textView = new TextView(context);
                    textView.setText(redBag.red_desc);
                    textView.setTextSize(16);
                    textView.setTextColor(Color.WHITE);
                    textView.setMaxEms(10);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setSingleLine();
                    // The text box is 210 by 65 dp with 50 dp of left padding, single-line and
                    // ellipsized at the end after 10 ems, so long descriptions are cut.
                    textView.setLayoutParams(new RelativeLayout.LayoutParams(AppUtil.dp2px(210), AppUtil.dp2px(65)));
                    textView.setPadding(AppUtil.dp2px(50), 0, 0, 0);

                    // getCustomInt on the wrapped TIMMessage picks the background. Values 1, 2 and
                    // 3 each select their own right-side drawable, and any other value, including
                    // 0, selects red_bag_not_receive_right.
                    if (message.getCustomInt() == 1) {
                        rl.setBackgroundResource(R.drawable.red_bag_receive_right);
                    } else if (message.getCustomInt() == 2) {
                        rl.setBackgroundResource(R.drawable.red_bag_expired_right);
                    } else if (message.getCustomInt() == 3) {
                        rl.setBackgroundResource(R.drawable.red_over_right);
                    } else {
                        rl.setBackgroundResource(R.drawable.red_bag_not_receive_right);
                    }

                    rl.addView(textView);
                } else {
                    // Incoming bags repeat the same text setup but pick left-side drawables with
                    // the same 1, 2, 3 mapping.
                    TextView textView = new TextView(context);
                    textView.setText(redBag.red_desc);
                    textView.setTextSize(16);
                    textView.setMaxEms(10);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setSingleLine();
                    textView.setTextColor(Color.WHITE);
                    textView.setLayoutParams(new RelativeLayout.LayoutParams(AppUtil.dp2px(210), AppUtil.dp2px(65)));
                    textView.setPadding(AppUtil.dp2px(50), 0, 0, 0);

                    if (message.getCustomInt() == 1) {
                        rl.setBackgroundResource(R.drawable.red_bag_receive_left);
                    } else if (message.getCustomInt() == 2) {
                        rl.setBackgroundResource(R.drawable.red_bag_expired_left);
                    } else if (message.getCustomInt() == 3) {
                        rl.setBackgroundResource(R.drawable.red_over_left);
                    } else {
                        rl.setBackgroundResource(R.drawable.red_bag_not_receive_left);
                    }
                    rl.addView(textView);

                }

                // Replaces the null listener set above. RedBagTouchListener receives both the bag
                // and the TIMMessage that carries the custom int.
                rl.setOnClickListener(new RedBagTouchListener(redBag, message));
                showStatus(holder);
            }

            // Draws a claim notice as one centered single-line text with a small red-bag icon on a
            // rounded background, replacing any earlier system view.
            if ("redpack_gain".equals(kind) && redBagTip != null) {
                reSetView(holder);
                holder.systemMessage.removeAllViews();
                GradientDrawable background = new GradientDrawable();
                background.setCornerRadius(AppUtil.dp2px(4));
                background.setColor(Color.parseColor("#cecece"));

                TextView textView = new TextView(context);
                Drawable vRightDrawable = MyApplication.getContext().getDrawable(R.drawable.red_bag_little);
                textView.setCompoundDrawablesWithIntrinsicBounds(vRightDrawable, null, null, null);
                textView.setCompoundDrawablePadding(AppUtil.dp2px(4));
                textView.setTextSize(13);
                textView.setTextColor(Color.WHITE);
                textView.setBackground(background);
                textView.setPadding(AppUtil.dp2px(6), AppUtil.dp2px(1), AppUtil.dp2px(6), AppUtil.dp2px(1));
                textView.setGravity(Gravity.CENTER);
                textView.setSingleLine();

                // gain and send are filled only when a current user id exists. That id is turned
                // into a string and compared with the tip's string ids.
                String gain = null, send = null, user_id = "";
                if (ApiClient.getCurrentUserId() != null) {
                    user_id = ApiClient.getCurrentUserId().toString();
                    // Example: the current user is 7, gain_user_id is 7, send_user_id is 9 and
                    // send_user_name is B. That gives gain 你 and send B, so the state 0 text is 你
                    // 领取了B的红包. If the user both sent and claimed, send becomes 自己发.
                    if (user_id.equals(redBagTip.gain_user_id)) {
                        gain = "你 ";
                    } else {
                        gain = redBagTip.gain_user_name + " ";
                    }
                    if (user_id.equals(redBagTip.send_user_id)) {
                        if ("你 ".equals(gain)) {
                            send = "自己发";
                        } else {
                            send = "你";
                        }
                    } else {
                        send = redBagTip.send_user_name;
                    }
                }

                // States 0 and 1 color the first gain.length() characters, the claimer's name plus
                // its trailing space. State 1 adds the fully-claimed notice only for the sender.
                // State 2 sets text only for the sender, and any other case adds the tip with no
                // text.
                SpannableString name = null;
                if (redBagTip.state == 0) { //普通提示

                    name = new SpannableString(gain + "领取了" + send + "的红包");
                    name.setSpan(new ForegroundColorSpan(Color.parseColor("#f55a45")), 0, gain.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (redBagTip.state == 1) { //领取完毕

                    if (user_id.equals(redBagTip.send_user_id)) {
                        name = new SpannableString(gain + "领取了" + send + "的红包,你的红包已被领完");
                        name.setSpan(new ForegroundColorSpan(Color.parseColor("#f55a45")), 0, gain.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        name = new SpannableString(gain + "领取了" + send + "的红包");
                        name.setSpan(new ForegroundColorSpan(Color.parseColor("#f55a45")), 0, gain.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else if (redBagTip.state == 2) { //红包过期
                    if (user_id.equals(redBagTip.send_user_id)) {
                        name = new SpannableString("红包未被领取完，已退还至你的钱包");
                    }
                }
                if (name != null) {
                    textView.setText(name);
                }
                holder.systemMessage.addView(textView);
            }


            // Same bubble as redpack, with the password_red drawables and a click action that
            // depends on the custom int.
            if ("keyword_redpack".equals(kind) && redBag != null) {

                RelativeLayout rl = getBubbleView(holder);
                rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                rl.setOnClickListener(null);
                if (message.isSelf()) {
                    TextView textView = new TextView(context);
                    textView.setText(redBag.red_desc);
                    textView.setTextSize(16);
                    textView.setTextColor(Color.WHITE);
                    textView.setMaxEms(10);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setSingleLine();
                    textView.setLayoutParams(new RelativeLayout.LayoutParams(AppUtil.dp2px(210), AppUtil.dp2px(65)));
                    textView.setPadding(AppUtil.dp2px(50), 0, 0, 0);

                    // As in the redpack block, values 1, 2 and 3 pick their own drawable and
                    // everything else uses the unclaimed one.
                    if (message.getCustomInt() == 1) {
                        rl.setBackgroundResource(R.drawable.password_red_received_right_a);
                    } else if (message.getCustomInt() == 2) {
                        rl.setBackgroundResource(R.drawable.password_red_expired_right_a);
                    } else if (message.getCustomInt() == 3) {
                        rl.setBackgroundResource(R.drawable.password_red_finish_right_a);
                    } else {
                        rl.setBackgroundResource(R.drawable.password_red_unaccalimed_right_a);
                    }

                    rl.addView(textView);
                } else {
                    TextView textView = new TextView(context);
                    textView.setText(redBag.red_desc);
                    textView.setTextSize(16);
                    textView.setMaxEms(10);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setSingleLine();
                    textView.setTextColor(Color.WHITE);
                    textView.setLayoutParams(new RelativeLayout.LayoutParams(AppUtil.dp2px(210), AppUtil.dp2px(65)));
                    textView.setPadding(AppUtil.dp2px(50), 0, 0, 0);
                    if (message.getCustomInt() == 1) {
                        rl.setBackgroundResource(R.drawable.password_red_received_left_a);
                    } else if (message.getCustomInt() == 2) {
                        rl.setBackgroundResource(R.drawable.password_red_expired_left_a);
                    } else if (message.getCustomInt() == 3) {
                        rl.setBackgroundResource(R.drawable.password_red_finish_left_a);
                    } else {
                        rl.setBackgroundResource(R.drawable.password_red_unaccalimed_left_a);
                    }
                    rl.addView(textView);
                }

                // A positive custom int opens RedBagPushListener with the bag code, the
                // conversation peer and the fixed h5url argument. Zero or less posts a
                // PassWordInputEvent on the default EventBus instead.
                if (message.getCustomInt() > 0) {
                    rl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new RedBagPushListener(redBag.code, getMessage().getConversation().getPeer(), "h5url").showPush();
                        }
                    });
                } else {
                    rl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The event is built with an empty string, and its password field is
                            // then overwritten with red_desc before posting.
                            PassWordInputEvent event = new PassWordInputEvent("");
                            event.password = redBag.red_desc;
                            EventBus.getDefault().post(event);
                        }
                    });
                }

                showStatus(holder);
            }

            // Same text rules as the redpack_gain block, repeated for the keyword kind. For
            // example, when the current user both sent and claimed, the state 0 text is 你
            // 领取了自己发的红包 with 你 colored.
            if ("keyword_redpack_gain".equals(kind) && redBagTip != null) {
                reSetView(holder);
                holder.systemMessage.removeAllViews();
                GradientDrawable background = new GradientDrawable();
                background.setCornerRadius(AppUtil.dp2px(4));
                background.setColor(Color.parseColor("#cecece"));

                TextView textView = new TextView(context);
                Drawable vRightDrawable = MyApplication.getContext().getDrawable(R.drawable.red_bag_little);
                textView.setCompoundDrawablesWithIntrinsicBounds(vRightDrawable, null, null, null);
                textView.setCompoundDrawablePadding(AppUtil.dp2px(4));
                textView.setTextSize(13);
                textView.setTextColor(Color.WHITE);
                textView.setBackground(background);
                textView.setPadding(AppUtil.dp2px(6), AppUtil.dp2px(1), AppUtil.dp2px(6), AppUtil.dp2px(1));
                textView.setGravity(Gravity.CENTER);
                textView.setSingleLine();

                String gain = null, send = null, user_id = "";
                if (ApiClient.getCurrentUserId() != null) {
                    user_id = ApiClient.getCurrentUserId().toString();
                    if (user_id.equals(redBagTip.gain_user_id)) {
                        gain = "你 ";
                    } else {
                        gain = redBagTip.gain_user_name + " ";
                    }
                    if (user_id.equals(redBagTip.send_user_id)) {
                        if ("你 ".equals(gain)) {
                            send = "自己发";
                        } else {
                            send = "你";
                        }
                    } else {
                        send = redBagTip.send_user_name;
                    }
                }

                SpannableString name = null;
                if (redBagTip.state == 0) { //普通提示

                    name = new SpannableString(gain + "领取了" + send + "的红包");
                    name.setSpan(new ForegroundColorSpan(Color.parseColor("#f55a45")), 0, gain.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (redBagTip.state == 1) { //领取完毕
                    if (user_id.equals(redBagTip.send_user_id)) {
                        name = new SpannableString(gain + "领取了" + send + "的红包,你的红包已被领完");
                        name.setSpan(new ForegroundColorSpan(Color.parseColor("#f55a45")), 0, gain.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        name = new SpannableString(gain + "领取了" + send + "的红包");
                        name.setSpan(new ForegroundColorSpan(Color.parseColor("#f55a45")), 0, gain.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else if (redBagTip.state == 2) { //红包过期
                    if (user_id.equals(redBagTip.send_user_id)) {
                        name = new SpannableString("红包未被领取完，已退还至你的钱包");
                    }
                }
                if (name != null) {
                    textView.setText(name);
                }
                holder.systemMessage.addView(textView);
            }


            // Full-width office card in the system area: title and desc always, picture and bottom
            // line only when present.
            if ("rich_card".equals(kind) && officeTip != null) {
                reSetView(holder);
                holder.systemMessage.removeAllViews();
                View officeView = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.layout_message_office_card, null);
                TextView tv_title = (TextView) officeView.findViewById(R.id.tv_title);
                ImageView iv_pic = (ImageView) officeView.findViewById(R.id.iv_pic);
                TextView tv_desc = (TextView) officeView.findViewById(R.id.tv_desc);
                TextView tv_bottom = (TextView) officeView.findViewById(R.id.tv_bottom);
                View view_divider = officeView.findViewById(R.id.view_divider);

                tv_title.setText(officeTip.title);
                tv_desc.setText(officeTip.desc);
                if (EmptyCheckUtil.hasText(officeTip.logo_url)) {
                    iv_pic.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv_pic.getLayoutParams();
                    // The picture width is the screen width minus two 30 dp margins, and the
                    // height keeps a 315 to 177 shape. With a 1080-pixel screen and 30 dp as 90
                    // pixels, the width is 900 and the height is 900 × 177 / 315 = 505 after
                    // integer division.
                    layoutParams.width = MyApplication.getScreenRect().width()
                            - AppUtil.dp2px(30) * 2;
                    layoutParams.height = layoutParams.width * 177 / 315;
                    iv_pic.setLayoutParams(layoutParams);

                    ImageLoader.loadImage(context, officeTip.logo_url, 0, iv_pic);
                } else {
                    iv_pic.setVisibility(View.GONE);
                }
                // The whole card becomes clickable only when the payload has a route.
                if (officeTip.route != null) {
                    officeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UnifyJumpHandler.INS.jump(context, officeTip.route, false);
                        }
                    });
                }

                // Without bottom_desc, both the bottom text and the divider above it are hidden.
                if (EmptyCheckUtil.hasText(officeTip.bottom_desc)) {
                    tv_bottom.setText(officeTip.bottom_desc);
                } else {
                    tv_bottom.setVisibility(View.GONE);
                    view_divider.setVisibility(View.GONE);
                }

                // Added after removeAllViews, so the card replaces any earlier child of
                // systemMessage.
                holder.systemMessage.addView(officeView);
            }

            if ("image".equals(kind) && mImageTip != null) {
                reSetView(holder);
                holder.systemMessage.removeAllViews();
                View officeView = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.layout_message_image_card, null);
                ImageView iv_pic = (ImageView) officeView.findViewById(R.id.iv_pic);

                if (EmptyCheckUtil.hasText(mImageTip.url)) {
                    iv_pic.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv_pic.getLayoutParams();
                    // The view starts at the payload's pixel size and is scaled down only when it
                    // is wider than the margin-limited width. For width 800, height 600 and a
                    // 700-pixel limit, it becomes 700 by 600 × 700 / 800 = 525. The division runs
                    // only in that branch, where the parsed width is larger than the limit.
                    layoutParams.width = TextFormatUtil.parseIntSafe(mImageTip.width);
                    layoutParams.height = TextFormatUtil.parseIntSafe(mImageTip.height);
                    int width = MyApplication.getScreenRect().width() - AppUtil.dp2px(30) * 2;
                    if (TextFormatUtil.parseIntSafe(mImageTip.width) > width) {
                        layoutParams.width = width;
                        // scale the height with the same ratio as the width
                        layoutParams.height = TextFormatUtil.parseIntSafe(mImageTip.height) * width / TextFormatUtil.parseIntSafe(mImageTip.width);
                    }
                    iv_pic.setLayoutParams(layoutParams);
                    ImageLoader.loadImage(context, mImageTip.url, 0, iv_pic);
                } else {
                    iv_pic.setVisibility(View.GONE);
                }
                // Clicks go through UnifyJumpHandler only when data supplied a route.
                if (mImageTip.route != null) {
                    officeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UnifyJumpHandler.INS.jump(context, mImageTip.route, false);
                        }
                    });
                }
                holder.systemMessage.addView(officeView);
            }
        }
    }

    /**
     * Reports whether base joined with path resolves to base itself or to something under it,
     * after canonicalisation.
     */
    private static boolean isWithinDir(String base, String path) {
        try {
            String dir = new File(base).getCanonicalPath();
            // path is appended to base as is, matching how the callers build the file path.
            // getCanonicalPath resolves .. segments and symbolic links.
            String target = new File(base + path).getCanonicalPath();
            // The trailing separator on the prefix stops a sibling such as /data/rootX from
            // matching /data/root.
            String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
            // Example: base /r and path /a.gif give /r/a.gif, which is inside; path /../x gives
            // /x, which is outside. An IOException while canonicalising counts as outside.
            return target.equals(dir) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Switches the row to the centered layout by hiding both side panels and showing
     * systemMessage. Blocks that call it draw only into systemMessage.
     */
    private void reSetView(MessageAdapter.MessageViewHolder holder) {
        holder.leftPanel.setVisibility(View.GONE);
        holder.rightPanel.setVisibility(View.GONE);
        holder.systemMessage.setVisibility(View.VISIBLE);
    }


    /**
     * Draws one quiz item into rl, replacing its children. The arguments are checked in the order
     * answer, state, tip, and the first non-null one wins. When all three are null, rl is simply
     * emptied.
     */
    private void showCenterMessage(final QuizMessage.AnswerRight answer,
                                   final QuizMessage.AnswerState state,
                                   final QuizMessage.AnswerTip tip,
                                   final RelativeLayout rl) {

        if (answer != null) {
            rl.removeAllViews();
            TextView textView = new TextView(MyApplication.getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(AppUtil.dp2px(6), AppUtil.dp2px(2), AppUtil.dp2px(6), AppUtil.dp2px(2));
            SpannableString userName = null;
            if (EmptyCheckUtil.hasText(answer.tag)) {
                // The text is tag, two spaces, user name, then content. For example, tag VIP, name
                // Bo and content 答对 give VIP  Bo答对, nine characters long.
                String n = answer.tag + "  " + answer.user_name + answer.content;
                userName = new SpannableString(n);
                try {
                    // A bad tagColor makes Color.parseColor throw IllegalArgumentException. It is
                    // caught, so the text still shows without the tag color.
                    userName.setSpan(new ForegroundColorSpan(Color.parseColor(answer.tagColor)), 0, answer.tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                userName = new SpannableString(answer.user_name + answer.content);
            }
            if (EmptyCheckUtil.hasText(answer.user_name)) {
                // The clickable span covers the name. With tag VIP and name Bo it runs from 4 to
                // 7, taking in the second space and Bo; without a tag it runs from 0 to the name
                // length.
                userName.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (EmptyCheckUtil.hasText(answer.user_id)) {
                            Intent intent = new Intent(rl.getContext(), NewUserDetailFontActivity.class);
                            // user_id is parsed to an int and passed as the user_id extra to the
                            // profile screen.
                            intent.putExtra("user_id", Integer.parseInt(answer.user_id));
                            rl.getContext().startActivity(intent);
                        }

                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        try {
                            ds.setColor(Color.parseColor(answer.user_color));
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        ds.setUnderlineText(false);    //去除下划线
                    }
                }, EmptyCheckUtil.hasText(answer.tag) ? answer.tag.length() + 1 : 0, EmptyCheckUtil.hasText(answer.tag) ? (answer.tag.length() + answer.user_name.length() + 2) : answer.user_name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (EmptyCheckUtil.hasText(answer.content)) {
                // The content span starts right after the tag-and-name prefix. In the VIP  Bo答对
                // example it covers 7 to 9.
                String usName = EmptyCheckUtil.hasText(answer.tag) ? answer.tag + "  " + answer.user_name : answer.user_name;
                try {
                    userName.setSpan(new ForegroundColorSpan(Color.parseColor(answer.content_color)),
                            usName.length(), usName.length() + answer.content.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // LinkMovementMethod is what lets the ClickableSpan receive taps inside the TextView.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(userName);
            textView.setBackground(rl.getContext().getResources().getDrawable(R.drawable.shape_im_system_tip));

            // A route on the whole answer is also attached as a click on the text view itself.
            if (answer.route != null) {
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UnifyJumpHandler.INS.jump(rl.getContext(), answer.route, false);
                    }
                });
            }

            rl.addView(textView);

        } else if (state != null) {
            // Quiz end and timeout share this card layout: title, question content and answer are
            // shown, and the background, which must be a GradientDrawable, is filled with a fixed
            // color.
            rl.removeAllViews();
            View btView = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.item_custom_message, null);
            TextView titleText = (TextView) btView.findViewById(R.id.tv_title);
            TextView contentText = (TextView) btView.findViewById(R.id.tv_content);
            TextView answerText = (TextView) btView.findViewById(R.id.tv_answer);
            titleText.setText(state.title);
            contentText.setText(state.question_content);
            answerText.setText(state.question_answer);
            ((GradientDrawable) btView.getBackground()).setColor(Color.parseColor("#ffdb5e"));

            // The card is clickable only when the state carries a route.
            if (state.route != null) {
                btView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UnifyJumpHandler.INS.jump(rl.getContext(), state.route, false);
                    }
                });
            }

            rl.addView(btView);
        } else if (tip != null) {
            rl.removeAllViews();
            TextView textView = new TextView(MyApplication.getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(AppUtil.dp2px(6), AppUtil.dp2px(2), AppUtil.dp2px(6), AppUtil.dp2px(2));
            // Empty tip content leaves the text view blank, but it is still added with its
            // background.
            if (EmptyCheckUtil.hasText(tip.tip_content)) {
                textView.setText(tip.tip_content);
            }
            // A tip_color that fails to parse is ignored, leaving the default text color.
            if (EmptyCheckUtil.hasText(tip.tip_color)) {
                try {
                    textView.setTextColor(Color.parseColor(tip.tip_color));
                } catch (Exception e) {}
            }
            rl.addView(textView);
            textView.setBackground(rl.getContext().getResources().getDrawable(R.drawable.shape_im_system_tip));

            if (tip.route != null) {
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UnifyJumpHandler.INS.jump(rl.getContext(), tip.route, false);
                    }
                });
            }
        } else {
            rl.removeAllViews();
        }
    }

    /**
     * Returns nickDesc as the list summary, for example [smile] for a sticker. A null value is
     * replaced by a single space, and that replacement is stored back into the field.
     */
    @Override
    public SpannableStringBuilder getSummary() {
        if (nickDesc == null) {
            nickDesc = " ";
        }
        return new SpannableStringBuilder(nickDesc);
    }

    @Override
    public void save() {

    }

}
