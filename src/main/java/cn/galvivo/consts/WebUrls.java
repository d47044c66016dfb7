/*
 * Web page URLs, built by appending fixed paths to ApiConfig.webBaseUrl when the class first
 * loads; several of them are non-final.
 */
package cn.galvivo.consts;

public class WebUrls {
    public static final String baseUrl = ApiConfig.webBaseUrl;
    public static String fateUrl = baseUrl + "help/fate";
    public static String amityHelpUrl = baseUrl + "help/amity_help";
    public static String scoreRulesUrl = baseUrl + "help/score_rules";
    /**
     * The score rules URL plus a "#privilege_" fragment; scoreListUrl below keeps a literal
     * {user_id} token that nothing here replaces.
     */
    public static String privilegeRulesUrl = scoreRulesUrl + "#privilege_";
    public static String scoreListUrl = baseUrl + "score/{user_id}/list";
    public static String contributionRulesUrl = baseUrl + "help/post/contribution_rules";
    public static final String withdrawExploreUrl = baseUrl + "pages/gift/withdraw_explore";
    public static final String h5AgreementUrl = baseUrl + "pages/h5_agreement";
    public static final String h5AgreementAltUrl = baseUrl + "pages/h5_agreement";
    public static final String liveRoomBlankUrl = baseUrl + "pages/app_live_room_blank";
}
