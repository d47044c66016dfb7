package cn.galvivo.consts;

import cn.galvivo.util.event.Analytics;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Funnel statistics. Each EVENT_* enum lists the steps of one funnel in order; a step is reported
 * as the event id base + step. A funnel is entered at its first step or by record(); later steps
 * count only inside an entered funnel, and the last step closes it.
 */
public class ColorvEvent {

    public enum EVENT_ALBUM_MAKE {
        photo_select_page, photo_list_page, photo_edit_page, create_album, create_album_success, share_page,
        upload_album, upload_album_success
    }

    public enum EVENT_VIDEO_MAKE {
        add_page_video_page, share_page, upload_video, upload_video_success
    }

    public enum EVENT_MAKE_AS {
        click_MAKE_AS, add_page_video_page, share_page
    }

    public enum EVENT_SHOOT_MAKE {
        upload_shoot_success
    }

    public enum EVENT_SHOOT_MAKE_IMPORT {
        upload_shoot_success
    }

    public enum EVENT_BIND_PHONE {
        click_bind_phone, bind_success
    }

    public enum EVENT_BIND_WX {
        click_bind_wx, bind_success
    }

    public enum EVENT_USER_VISITOR {
        enter_user_visitor
    }

    public enum EVENT_BUY_VIP_VISITOR_1 {
        click_join_vip, vip_center_page, option, order_page, commit_order, buy_success
    }

    public enum EVENT_SER_BUY_VIP {
        click_vip, vip_center_page, option, order_page, commit_order, buy_success
    }

    public enum EVENT_SER_BUY_VIP_MINE {
        vip_center_page, option, order_page, commit_order, buy_success
    }

    public enum EVENT_SER_BUY_VIP_UPLOAD {
        click_delay_time, vip_center_page, option, order_page, commit_order, buy_success
    }

    public enum EVENT_SER_BUY_VIP_7 {
        pop_buy_vip, click_sure, vip_center_page, option, order_page, commit_order, buy_success
    }

    public enum EVENT_SER_BUY_VIP_8 {
        vip_center_page, option, order_page, commit_order, buy_success
    }

    public enum EVENT_SER_BUY_VIP_9 {
        order_page, commit_order, buy_success
    }

    public enum EVENT_SER_BUY_VIP_10 {
        share_limit_out, open_up_vip, order_page, commit_order, buy_success
    }

    public enum EVENT_SER_BUY_VIP_11 {
        video_hd_create, open_up_vip, order_page, commit_order, buy_success
    }

    private static final Set<Integer> entered = new HashSet<>();

    /**
     * Enters the funnel at this step and reports it.
     */
    public static void record(int base, int stepCount, int step) {
        synchronized (entered) {
            entered.add(base);
        }
        report(base, stepCount, step, null);
    }

    public static void report(int base, int stepCount, int step) {
        report(base, stepCount, step, null);
    }

    public static void report(int base, int stepCount, int step, JSONObject extra) {
        synchronized (entered) {
            if (step == 0) {
                entered.add(base);
            } else if (!entered.contains(base)) {
                return;
            }
            if (step >= stepCount - 1) {
                entered.remove(base);
            }
        }
        Analytics.reportStatus(base + step, extra);
    }
}
