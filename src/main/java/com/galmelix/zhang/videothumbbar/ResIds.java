/*
 * Integer resource identifiers held as compile-time constants in two groups: Id for views and
 * Layout2 for layouts. VideoThumbBarWidget inflates Layout2.widget_video_thumb_bar and finds its
 * children through Id entries, so each value it uses must equal the id the inflated layout gives
 * that view. Because static final int fields set to literals are constant expressions, the
 * compiler copies them into every class that reads them. A change here therefore reaches only the
 * classes that are recompiled.
 */
package com.galmelix.zhang.videothumbbar;

public final class ResIds {
    /**
     * View identifiers. findViewById returns null for an id that no descendant carries, and the
     * widget uses each result directly, so a mismatch fails at the first call on that view.
     */
    public static final class Id {

        public static final int bottom = 2131230873;

        public static final int middle = 2131232358;

        public static final int top = 2131233218;

        public static final int wrap_content = 2131233985;

        public static final int action0 = 2131230737;
        public static final int action_bar = 2131230738;
        public static final int action_bar_activity_content = 2131230739;
        public static final int action_bar_container = 2131230740;
        public static final int action_bar_root = 2131230741;
        public static final int action_bar_spinner = 2131230742;
        public static final int action_bar_subtitle = 2131230743;
        public static final int action_bar_title = 2131230744;
        public static final int action_context_bar = 2131230746;
        public static final int action_divider = 2131230747;
        public static final int action_menu_divider = 2131230749;
        public static final int action_menu_presenter = 2131230750;
        public static final int action_mode_bar = 2131230751;
        public static final int action_mode_bar_stub = 2131230752;
        public static final int action_mode_close_button = 2131230753;
        public static final int activity_chooser_view_content = 2131230758;
        public static final int add = 2131230770;
        public static final int alertTitle = 2131230794;
        public static final int always = 2131230799;
        public static final int beginning = 2131230855;
        public static final int buttonPanel = 2131230923;
        public static final int cancel_action = 2131230931;
        public static final int checkbox = 2131230968;
        public static final int chronometer = 2131230974;
        public static final int collapseActionView = 2131231000;
        public static final int contentPanel = 2131231031;
        /**
         * Parent passed to DragCursorListener; its width minus a cursor's width is the travel both
         * crop cursors move across.
         */
        public static final int crop_cursor_box = 2131231058;
        /**
         * The widget casts this view to TextView, so the view with this id must be one; it shows
         * the crop span.
         */
        public static final int crop_time = 2131231059;
        public static final int custom = 2131231064;
        public static final int customPanel = 2131231065;
        public static final int decor_content_parent = 2131231073;
        public static final int default_activity_button = 2131231074;
        public static final int disableHome = 2131231105;
        public static final int edit_query = 2131231164;
        public static final int end = 2131231181;
        public static final int end_padder = 2131231182;
        public static final int expand_activities_button = 2131231220;
        public static final int expanded_menu = 2131231224;
        public static final int home = 2131231549;
        public static final int homeAsUp = 2131231550;
        public static final int icon = 2131231571;
        public static final int ifRoom = 2131231577;
        public static final int image = 2131231579;
        public static final int info = 2131231649;
        /**
         * Passed as the start cursor: its left margin is the crop start, kept between zero and the
         * right cursor's margin minus the gap.
         */
        public static final int left_cursor = 2131232002;
        public static final int line1 = 2131232025;
        public static final int line3 = 2131232026;
        public static final int listMode = 2131232039;
        public static final int list_item = 2131232040;
        /**
         * Gets the same translucent background color that the widget gives the thumb bar's mask.
         */
        public static final int mask = 2131232293;
        public static final int media_actions = 2131232334;
        public static final int multiply = 2131232374;
        public static final int never = 2131232411;
        public static final int none = 2131232425;
        public static final int normal = 2131232431;
        public static final int parentPanel = 2131232476;
        /**
         * Positioned by setPlayCursor through its left margin inside play_cursor_box.
         */
        public static final int play_cursor = 2131232519;
        /**
         * Its width minus play_cursor's width is the play cursor's travel.
         */
        public static final int play_cursor_box = 2131232520;
        public static final int progress_circular = 2131232568;
        public static final int progress_horizontal = 2131232570;
        public static final int radio = 2131232616;
        /**
         * Passed as the end cursor; setRightCursorTime also sets its left margin directly.
         */
        public static final int right_cursor = 2131232699;
        public static final int screen = 2131232873;
        public static final int scrollIndicatorDown = 2131232875;
        public static final int scrollIndicatorUp = 2131232876;
        public static final int scrollView = 2131232877;
        public static final int search_badge = 2131232881;
        public static final int search_bar = 2131232882;
        public static final int search_button = 2131232887;
        public static final int search_close_btn = 2131232888;
        public static final int search_edit_frame = 2131232890;
        public static final int search_go_btn = 2131232891;
        public static final int search_mag_icon = 2131232894;
        public static final int search_plate = 2131232895;
        public static final int search_src_text = 2131232897;
        public static final int search_voice_btn = 2131232899;
        public static final int select_dialog_listview = 2131232919;
        public static final int shortcut = 2131232987;
        public static final int showCustom = 2131232988;
        public static final int showHome = 2131232989;
        public static final int showTitle = 2131232990;
        public static final int spacer = 2131233008;
        public static final int split_action_bar = 2131233021;
        public static final int src_atop = 2131233031;
        public static final int src_in = 2131233032;
        public static final int src_over = 2131233033;
        public static final int status_bar_latest_event_content = 2131233046;
        public static final int submenuarrow = 2131233064;
        public static final int submit_area = 2131233066;
        public static final int tabMode = 2131233080;
        public static final int text = 2131233157;
        public static final int text2 = 2131233159;
        public static final int textSpacerNoButtons = 2131233166;
        public static final int thumb_box = 2131233190;
        public static final int time = 2131233191;
        public static final int title = 2131233198;

        public static final int title_template = 2131233206;
        public static final int topPanel = 2131233227;
        public static final int up = 2131233792;
        public static final int useLogo = 2131233805;
        /**
         * Cast to VideoThumbBarView, which draws the bar and converts between cursor percents and
         * times.
         */
        public static final int video_thumb_bar_view = 2131233880;
        public static final int withText = 2131233980;
    }

    /**
     * Layout identifiers used for inflation.
     */
    public static final class Layout2 {

        /**
         * Inflated into VideoThumbBarWidget; it must hold views for every Id entry the widget
         * looks up.
         */
        public static final int widget_video_thumb_bar = 2131362773;

        public static final int abc_action_bar_title_item = 2131361792;
        public static final int abc_action_bar_up_container = 2131361793;
        public static final int abc_action_bar_view_list_nav_layout = 2131361794;
        public static final int abc_action_menu_item_layout = 2131361795;
        public static final int abc_action_menu_layout = 2131361796;
        public static final int abc_action_mode_bar = 2131361797;
        public static final int abc_action_mode_close_item_material = 2131361798;
        public static final int abc_activity_chooser_view = 2131361799;
        public static final int abc_activity_chooser_view_list_item = 2131361800;
        public static final int abc_alert_dialog_button_bar_material = 2131361801;
        public static final int abc_alert_dialog_material = 2131361802;

        public static final int abc_dialog_title_material = 2131361804;
        public static final int abc_expanded_menu_layout = 2131361805;
        public static final int abc_list_menu_item_checkbox = 2131361806;
        public static final int abc_list_menu_item_icon = 2131361807;
        public static final int abc_list_menu_item_layout = 2131361808;
        public static final int abc_list_menu_item_radio = 2131361809;
        public static final int abc_popup_menu_header_item_layout = 2131361810;
        public static final int abc_popup_menu_item_layout = 2131361811;
        public static final int abc_screen_content_include = 2131361812;
        public static final int abc_screen_simple = 2131361813;
        public static final int abc_screen_simple_overlay_action_mode = 2131361814;
        public static final int abc_screen_toolbar = 2131361815;
        public static final int abc_search_dropdown_item_icons_2line = 2131361816;
        public static final int abc_search_view = 2131361817;
        public static final int abc_select_dialog_material = 2131361818;

        public static final int notification_media_action = 2131362560;
        public static final int notification_media_cancel_action = 2131362561;
        public static final int notification_template_big_media = 2131362562;

        public static final int notification_template_big_media_narrow = 2131362564;

        public static final int notification_template_media = 2131362569;

        public static final int notification_template_part_chronometer = 2131362571;
        public static final int notification_template_part_time = 2131362572;

        public static final int select_dialog_item_material = 2131362645;
        public static final int select_dialog_multichoice_material = 2131362646;
        public static final int select_dialog_singlechoice_material = 2131362647;

        public static final int support_simple_spinner_dropdown_item = 2131362652;
    }
}
