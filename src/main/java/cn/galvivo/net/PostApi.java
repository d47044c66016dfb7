/*
 * Wraps the server's post endpoints as static calls. Each call fills an id into a URL template
 * with String.replace, sends parameters through one of three inherited helpers (requestQuick or
 * requestWithUserInfo with a string map, or postJson with a JSON body), and turns the JSON reply
 * into beans. Success is judged only by the reply's integer "state" being 200; otherwise methods
 * return false, null, an empty collection or a partly filled ServerResponse, and any JSONException
 * is printed and swallowed. getPostInfo, getPostFeeds and getPostScenes share one info endpoint
 * and select what they fetch by the top-level key of the request body.
 */
package cn.galvivo.net;

import cn.galvivo.bean.PostUserCollection;
import cn.galvivo.bean.QuanData;
import cn.galvivo.bean.ServerResponse;
import cn.galvivo.consts.ApiConfig;
import cn.galvivo.net.exception.ServerInterfaceException;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.ormlite.model.Photo;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组贴相关接口
 */
public class PostApi extends ApiClient {
	/**
	 * URL templates; each brace placeholder is swapped for an id with String.replace before the
	 * request is sent.
	 */
	private static final String exploreUrl = ApiConfig.baseUrl + "post/explore";
	private static final String collectionsUrl = ApiConfig.baseUrl + "v2/user/{user_id}/collections";
	private static final String postInfoUrl = ApiConfig.baseUrl + "post/{post_id}/info";
	private static final String createUrl = ApiConfig.baseUrl + "post/create";
	private static final String dissolutionUrl = ApiConfig.baseUrl + "post/{post_id}/dissolution";
	private static final String editUrl = ApiConfig.baseUrl + "post/{post_id}/edit";

	private static final String followUrl = ApiConfig.baseUrl + "post/{post_id}/follow";
	private static final String unfollowUrl = ApiConfig.baseUrl + "post/{post_id}/unfollow";
	private static final String uploadVideoUrl = ApiConfig.baseUrl + "post/{post_id}/upload_video";
	private static final String uploadStatusesUrl = ApiConfig.baseUrl + "post/{post_id}/upload_statuses";
	private static final String photosUrl = ApiConfig.baseUrl + "post/{post_id}/photos";
	private static final String scenesUrl = ApiConfig.baseUrl + "post/{post_id}/scenes";
	private static final String audiosUrl = ApiConfig.baseUrl + "post/{post_id}/audios";
	private static final String membersUrl = ApiConfig.baseUrl + "v2/post/{post_id}/members";

	private static final String applyAdminUrl = ApiConfig.baseUrl + "post/{post_id}/apply_admin";
	private static final String adminAppliesUrl = ApiConfig.baseUrl + "post/{post_id}/admin_applies";
	private static final String joinAppliesUrl = ApiConfig.baseUrl + "post/{post_id}/join_applies";
	private static final String promoteUrl = ApiConfig.baseUrl + "post/{post_id}/promote";
	private static final String transUrl = ApiConfig.baseUrl + "post/{post_id}/trans";

	private static final String applyJoinUrl = ApiConfig.baseUrl + "post/{post_id}/apply_join";


	/**
	 * Public so callers can pass it back as the api argument of getQuanData, refreshItem or
	 * setItemLiked; the literal "opr" segment is what setItemLiked rewrites.
	 */
	public static final String itemOperationUrl = ApiConfig.baseUrl + "postx_item/{item_id}/opr";
	public static final String itemRefreshUrl = ApiConfig.baseUrl + "postx_item/{item_id}/refresh";
	private static final String postxInfoUrl = ApiConfig.baseUrl + "v2/postx/{post_id}/info";
	public static final String itemDeleteUrl = ApiConfig.baseUrl + "postx_item/{item_id}/delete";
	private static final String contributionUrl = ApiConfig.baseUrl + "post/{post_id}/contribution";
	private static final String groupCreateUrl = ApiConfig.baseUrl + "group/create";
	private static final String groupEditUrl = ApiConfig.baseUrl + "group/{group_id}/edit";

	/**
	 * 帖子贡献者列表
	 */
	public static Map<String, List<User>> getContributions(Integer sign_id, Integer start, Integer length) {
		// Keys appear only when the reply carries them, so callers get an empty map on a non-200
		// state, a parse failure, or a reply with neither section.
		Map<String, List<User>> resultMap = new HashMap<>();

		// sign_id fills the {post_id} slot; a null id throws NullPointerException here.
		String url = contributionUrl.replace("{post_id}", sign_id.toString());
		Map<String, String> params = new HashMap<>();
		// start is optional, but length is required: length.toString() throws NullPointerException
		// when it is null.
		if(start != null) {
			params.put("start", start.toString());
		}
		params.put("length", length.toString());
		JSONObject json_result = requestQuick(url, params);
		try {
			if(json_result.getInt("state") == 200) {
				JSONObject json_data = json_result.getJSONObject("data");
				if(json_data.has("mine")) {
					// The single "mine" user is wrapped in a one-element list so both keys share
					// the List<User> value type.
					User mine = parseUser(json_data.getJSONObject("mine"), null, null);
					List<User> mineList = new ArrayList<>();
					mineList.add(mine);
					resultMap.put("mine", mineList);
				}
				if(json_data.has("others")) {
					List<User> others = parseUsers(json_data.getJSONArray("others"));
					resultMap.put("others", others);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultMap;
	}

	/**
	 * api is an item template such as itemRefreshUrl; item 7 gives ".../postx_item/7/refresh".
	 * Returns null on any non-200 state or parse failure.
	 */
	public static QuanData getQuanData(String api, Integer item_id) {
		String url = api.replace("{item_id}", item_id.toString());
		JSONObject foodJson = requestQuick(url, new HashMap());
		try {
			if(foodJson.getInt("state") == 200) {
				JSONObject json_data = foodJson.getJSONObject("data");
				QuanData data = new QuanData();

				data.setLiked(JsonFieldUtils.getBoolean(json_data, "liked"));
				data.setLikeCount(JsonFieldUtils.getInteger(json_data, "liker_count"));
				data.setCommentCount(JsonFieldUtils.getInteger(json_data, "comment_count"));

				// optJSONArray yields null when the key is missing or not an array, so likers and
				// comments are left unset rather than set to empty lists.
				JSONArray likers = json_data.optJSONArray("likers");
				if (likers != null) {
					List<User> likerList = parseUsers(likers);
					data.setLikers(likerList);
				}
				JSONArray comments = json_data.optJSONArray("comments");
				if(comments != null) {
					data.setComments(parseComments(comments, null));
				}
				return data;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only the state is checked; the reply body is discarded.
	 */
	public static boolean refreshItem(String api, Integer item_id) {
		String url = api.replace("{item_id}", item_id.toString());
		JSONObject foodJson = requestQuick(url, new HashMap());
		try {
			if(foodJson.getInt("state") == 200) {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * The template's "opr" is replaced after the id is filled in, e.g. ".../postx_item/5/opr"
	 * becomes ".../postx_item/5/like" or ".../postx_item/5/unlike". String.replace changes every
	 * occurrence of "opr" in the URL.
	 */
	public static boolean setItemLiked(String operationApi, Integer item_id, boolean liked) {
		String oprUrl = operationApi.replace("{item_id}", item_id.toString());
		String url;
		if(liked) url = oprUrl.replace("opr", "like");
		else url = oprUrl.replace("opr", "unlike");

		JSONObject foodJson = requestQuick(url, new HashMap());
		try {
			if(foodJson.getInt("state") == 200) {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same request as the three-argument form with contribution left out.
	 */
	public static ServerResponse getPostInfo(Integer post_id, boolean sign_info) {
		return getPostInfo(post_id, sign_info, false);
	}

	/**
	 * Builds a body such as {"post":{"sign_info":1,"contribution":1}}, leaving each flag out when
	 * false. Only states 200 and 403001 touch the result; any other state returns the
	 * ServerResponse as constructed, with no object or message set.
	 */
	public static ServerResponse getPostInfo(Integer post_id, boolean sign_info, boolean contribution) {
		ServerResponse postInfo = new ServerResponse();
		String url = postxInfoUrl.replace("{post_id}", post_id.toString());
		JSONObject json_request = new JSONObject();
		JSONObject json_param = new JSONObject();
		try {
			if(sign_info) json_param.put("sign_info", 1);
			if(contribution) json_param.put("contribution", 1);

			json_request.put("post", json_param);
			JSONObject json_result = postJson(url, json_request);
			int state = json_result.getInt("state");
			if(state == 200) {
				postInfo.setSuccess(true);
				JSONObject json_data = json_result.getJSONObject("data");
				JSONObject json_post = json_data.getJSONObject("post");
				PostBar postBar = parsePostBar(json_post);
				postInfo.setObject(postBar);
			} else if(state == 403001) {
				postInfo.setSuccess(false);
				JSONObject json_data = json_result.getJSONObject("data");
				postInfo.setMsg(json_data.getString("msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return postInfo;
	}

	/**
	 * type "message" puts the paging parameters under "messages"; "mine" sends them as a filter;
	 * any other value is sent as the order, and only then can food_coupon be added. For example
	 * type "hot", start 0, length 20, limitedCoupon true gives
	 * {"feeds":{"start":"0","length":"20","order":"hot","food_coupon":"1"}}. A null type or length
	 * throws NullPointerException.
	 */
	public static List<QuanData> getPostFeeds(Integer post_id, String type, Integer start, Integer length, boolean limitedCoupon) {
		String url = postxInfoUrl.replace("{post_id}", post_id.toString());
		try {
			JSONObject json_request = new JSONObject();
			JSONObject json_param = new JSONObject();
			if(start != null) json_param.put("start", start.toString());
			json_param.put("length", length.toString());

			if(type.equals("message")) {
				json_request.put("messages", json_param);
			} else {
				if(type.equals("mine")) {
					json_param.put("filter", type);
				} else {
					json_param.put("order", type);
					if(limitedCoupon) {
						json_param.put("food_coupon", "1");
					}
				}
				json_request.put("feeds", json_param);
			}
			JSONObject json_result = postJson(url, json_request);
			// Whichever key was sent, the result list is read from data.feeds; null is returned on
			// failure.
			if(json_result.getInt("state") == 200) {
				JSONObject json_data = json_result.getJSONObject("data");
				JSONArray json_feeds = json_data.getJSONArray("feeds");
				return parseQuanDataList(json_feeds);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Same info endpoint as getPostFeeds, sending paging under "scenes"; kind "mine" becomes a
	 * filter and any other kind an order.
	 */
	public static List<Material> getPostScenes(Integer post_id, Integer start, Integer length, String kind) {
		String url = postxInfoUrl.replace("{post_id}", post_id.toString());
		try {
			JSONObject json_request = new JSONObject();
			JSONObject json_param = new JSONObject();
			if(start != null) json_param.put("start", start.toString());
			json_param.put("length", length.toString());
			if(kind.equals("mine")) {
				json_param.put("filter", kind);
			} else {
				json_param.put("order", kind);
			}
			json_request.put("scenes", json_param);

			JSONObject json_result = postJson(url, json_request);
			if(json_result.getInt("state") == 200) {
				JSONObject json_data = json_result.getJSONObject("data");
				JSONArray json_scenes = json_data.getJSONArray("scenes");
				return parseMaterials(json_scenes, null, null, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * 申请加入组贴
	 */
	public static boolean applyToJoin(Integer postId, String info) {
		// Sends the join reason as "info" through requestWithUserInfo, unlike the approve/reject
		// calls, which go through requestQuick.
		String url = applyJoinUrl.replace("{post_id}", postId.toString());

		Map<String, String> postParams = new HashMap<>();
		postParams.put("info", info);
		JSONObject jsonObject = requestWithUserInfo(url, postParams);
		try {
			if(jsonObject.getInt("state") == 200) return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 申请成为管理员
	 */
	public static boolean applyAdmin(Integer postId, String info){
		// Same request shape as applyToJoin, aimed at the admin-application endpoint.
		String url = applyAdminUrl.replace("{post_id}", postId.toString());
		JSONObject jsonObject;
		Map<String, String> postParams = new HashMap<>();
		try {
			postParams.put("info", info);

			jsonObject = requestWithUserInfo(url, postParams);
			if(jsonObject.getInt("state") == 200) return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 加入记录
	 */
	public static List<User> getJoinApplies(Integer post_id) {
		// Users returned here get rank "10" from fetchUserList.
		return fetchUserList(post_id, joinAppliesUrl);
	}

	/**
	 * 管理员申请记录
	 */
	public static List<User> getAdminApplies(Integer post_id) {
		return fetchUserList(post_id, adminAppliesUrl);
	}

	/**
	 * 获取user列表
	 */
	private static List<User> fetchUserList(Integer post_id, String targetURL) {
		// Passes null instead of a parameter map to requestQuick. Every parsed user is stamped
		// with rank "10", the rank fetchMembers gives ordinary members. Returns an empty list on
		// failure; users parsed before a JSONException are kept.
		List<User> result = new ArrayList<>();
		String url = targetURL.replace("{post_id}", post_id.toString());

		try {
			JSONObject json_result = requestQuick(url, null);
			if(json_result.getInt("state") == 200) {
				JSONObject json_data = json_result.getJSONObject("data");
				JSONArray json_users = json_data.getJSONArray("users");
				for(int i = 0; i < json_users.length(); i++) {
					User user = parseUser(json_users.getJSONObject(i), null, null);
					user.setRank("10");
					result.add(user);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}


	/**
	 * 通过管理员申请
	 */
	public static boolean approveAdmin(Integer post_id, Integer user_id) {
		// Each wrapper below differs only in the action name that updateMemberRole sends as the
		// form field name.
		return updateMemberRole(post_id, user_id, "approve_admin");
	}
	/**
	 * 拒绝管理员申请
	 */
	public static boolean rejectAdmin(Integer post_id, Integer user_id) {
		return updateMemberRole(post_id, user_id, "reject_admin");
	}
	/**
	 * 通过加入组贴申请
	 */
	public static boolean approveJoin(Integer post_id, Integer user_id) {
		return updateMemberRole(post_id, user_id, "approve_join");
	}
	/**
	 * 拒绝加入组贴申请
	 */
	public static boolean rejectJoin(Integer post_id, Integer user_id) {
		return updateMemberRole(post_id, user_id, "reject_join");
	}
	/**
	 * 取消管理员
	 */
	public static boolean demoteAdmin(Integer post_id, Integer user_id) {
		return updateMemberRole(post_id, user_id, "demote_admin");
	}
	/**
	 * 封人
	 */
	public static boolean banUser(Integer post_id, Integer user_id) {
		return updateMemberRole(post_id, user_id, "ban");
	}

	/**
	 * 转让组贴
	 */
	public static boolean transferOwnership(Integer postId, Integer newOwnerId){
		// The new owner's id goes as "user_id" to the trans endpoint; the reply body beyond its
		// state is ignored.
		String url = transUrl.replace("{post_id}", postId.toString());

		Map<String, String> postParams = new HashMap<>();
		postParams.put("user_id", newOwnerId.toString());
		try {
			JSONObject jsonObject = requestQuick(url, postParams);
			if(jsonObject.getInt("state") == 200) return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sends one form field named after kind with the user id as its value, e.g. kind "ban" and
	 * user 42 give {ban: "42"} posted to post/{post_id}/promote. Being public, it accepts any kind
	 * string, not only the six used by the wrappers above.
	 */
	public static boolean updateMemberRole(Integer post_id, Integer user_id, String kind) {
		String url = promoteUrl.replace("{post_id}", post_id.toString());

		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put(kind, user_id.toString());
		try {
			JSONObject jsonObject = requestQuick(url, postParams);
			if(jsonObject.getInt("state") == 200) return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 上传组贴头图视频到后台
	 * @param groupId        组贴id
	 * @param video_id   需要上传的头图的视频id
	 */
	public static boolean uploadVideo(Integer groupId, Integer video_id) {
		// The video id is sent as a string inside a JSON body rather than as a form field.
		String url = uploadVideoUrl.replace("{post_id}", groupId.toString());
		JSONObject json_request = new JSONObject();
		try {
			json_request.put("video_id", video_id.toString());
			JSONObject json_result = postJson(url, json_request);
			if(json_result.getInt("state") == 200) return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Passes a null seq, so the "about" listing is requested without a position.
	 */
	public static PostUserCollection getPostAbout(Integer post_id, Integer length) {
		return fetchMembers(post_id, null, length, "about");
	}

	public static PostUserCollection getPostMembers(Integer post_id, String seq, Integer length) {
		return fetchMembers(post_id, seq, length, "members");
	}

	/**
	 * 组贴成员
	 */
	public static PostUserCollection fetchMembers(Integer post_id, String seq, Integer length, String kind) {
		// seq is put in the map even when null, which HashMap allows. Each of the creator, admin
		// and users groups is optional; users in them are ranked "30", "20" and "10" respectively
		// and appended to the matching list of the collection. Returns the collection with
		// whatever was parsed before a failure.
		PostUserCollection userCollection = new PostUserCollection();
		String url = membersUrl.replace("{post_id}", post_id.toString());
		Map<String, String> params = new HashMap<>();
		params.put("kind", kind);
		params.put("seq", seq);
		if(length != null) params.put("length", length.toString());

		JSONObject json_result = requestQuick(url, params);
		try {
			if(json_result.getInt("state") == 200) {
				JSONObject json_data = json_result.getJSONObject("data");

				if(json_data.has("creator")) {
					JSONArray creators = json_data.getJSONArray("creator");
					for(int i = 0; i < creators.length(); i++) {
						User user = parseUser(creators.getJSONObject(i), null, null);
						user.setRank("30");
						userCollection.getCreatorList().add(user);
					}
				}

				if(json_data.has("admin")) {
					JSONArray admins = json_data.getJSONArray("admin");
					for(int i = 0; i < admins.length(); i++) {
						User user = parseUser(admins.getJSONObject(i), null, null);
						user.setRank("20");
						userCollection.getAdminList().add(user);
					}
				}

				if(json_data.has("users")) {
					JSONArray users = json_data.getJSONArray("users");

					for(int i = 0; i < users.length(); i++) {
						User user = parseUser(users.getJSONObject(i), null, null);
						user.setRank("10");
						userCollection.getUserList().add(user);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return userCollection;
	}

	/**
	 * A non-null seq adds both seq and style "oldest", so paging from a position lists oldest
	 * first; without seq neither is sent. On failure an empty list is returned instead of null.
	 */
	public static List<Photo> getPostPhotos(Integer post_id, Object seq, Integer length) {
		List<Photo> photoList = new ArrayList<>();
		String url = photosUrl.replace("{post_id}", post_id.toString());
		Map<String, String> params = new HashMap<String, String>();
		if(seq != null) {
			params.put("seq", seq.toString());
			params.put("style", "oldest");
		}
		if(length != null) params.put("length", length.toString());
		JSONObject json_result = requestQuick(url, params);
		try {
			if(json_result.getInt("state") == 200) {
				JSONObject json_data = json_result.getJSONObject("data");
				JSONArray json_photos = json_data.getJSONArray("photos");
				return parsePhotos(json_photos);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return photoList;
	}

	/**
	 * @param seq    作为 start 参数发送
	 * @param limit  作为 length 参数发送
	 */
	private static List<PostBar> fetchPostBars(Object channel_id, String kind, Object seq, Integer limit, String url) {
		// Here length is mandatory (limit.toString() throws on null), while channel_id is added
		// only when non-null.
		List<PostBar> postBarList = new ArrayList<>();
		Map<String, String> params = new HashMap<>();
		if(seq != null) {
			params.put("start", seq.toString());
		}
		params.put("length", limit.toString());
		if(channel_id != null) {
			params.put("channel_id", channel_id.toString());
		}
		params.put("kind", kind);

		JSONObject json_result = requestQuick(url, params);
		try {
			if(json_result.getInt("state") == 200) {
				JSONObject json_data = json_result.getJSONObject("data");
				JSONArray json_channels = json_data.getJSONArray("posts");
				// Posts that parsePostBar returns as null are skipped; each kept post is stamped
				// with channel_id's string as its channel code.
				for(int i = 0; i < json_channels.length(); i++) {
					PostBar postBar = parsePostBar(json_channels.getJSONObject(i));
					if(postBar != null) {
						postBar.setChannelCode(channel_id.toString());
						postBarList.add(postBar);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return postBarList;
	}

	/**
	 * Unlike fetchPostBars, length is optional here. with_member_icons is always sent, as "1" when
	 * iconsWithMember is true and otherwise as an empty string.
	 */
	private static List<PostBar> fetchPostBarsWithIcons(Object channel_id, String kind, Object start, Integer length, String url, boolean iconsWithMember) {
		List<PostBar> postBarList = new ArrayList<>();
		Map<String, String> params = new HashMap<>();
		if(start != null) params.put("start", start.toString());
		if(length != null) params.put("length", length.toString());
		if(channel_id != null) params.put("channel_id", channel_id.toString());
		params.put("kind", kind);
		params.put("with_member_icons", iconsWithMember ? "1" : "");

		JSONObject json_result = requestQuick(url, params);
		try {
			if(json_result.getInt("state") == 200) {
				JSONObject json_data = json_result.getJSONObject("data");
				JSONArray json_channels = json_data.getJSONArray("posts");
				for(int i = 0; i < json_channels.length(); i++) {
					PostBar postBar = parsePostBar(json_channels.getJSONObject(i));
					if(postBar != null) {
						postBar.setChannelCode(channel_id.toString());
						postBarList.add(postBar);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return postBarList;
	}


	/**
	 * The channel id fills both the channel_id and the kind parameter, e.g. channel 3 sends kind
	 * "3" and channel_id "3" to post/explore.
	 */
	public static List<PostBar> getChannelPosts(Object channel_id, Object seq, Integer limit) {
		String url = exploreUrl;
		return fetchPostBars(channel_id, channel_id.toString(), seq, limit, url);
	}

	/**
	 * Same as getChannelPosts, with the member-icon flag passed through.
	 */
	public static List<PostBar> getChannelPostsWithIcons(Object channel_id, Object seq, Integer limit, boolean iconsWithMember) {
		String url = exploreUrl;
		return fetchPostBarsWithIcons(channel_id, channel_id.toString(), seq, limit, url, iconsWithMember);
	}

	/**
	 * 通过组贴id获得组贴信息
	 */
	public static PostBar getPostBar(Integer channel_id) {
		// Uses the post/{post_id}/info endpoint with the body {"items":["post"]} and parses data
		// itself as the post, whereas getPostInfo reads data.post from the v2 endpoint. Returns
		// null on failure.
		String url = postInfoUrl.replace("{post_id}", channel_id.toString());
		try {
			JSONObject json_request = new JSONObject();

			JSONArray json_items = new JSONArray();
			json_items.put("post");
			json_request.put("items", json_items);

			JSONObject json_result = postJson(url, json_request);
			if(json_result.getInt("state") == 200) {
				JSONObject json_data = json_result.getJSONObject("data");
				return parsePostBar(json_data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * 将组贴数据保存至服务器(创建或编辑)
	 *
	 * @return 是否保存成功
	 * @throws ServerInterfaceException
	 */
	public static boolean savePost(PostBar postBar) throws ServerInterfaceException {
		// A post with a server id is edited at post/{id}/edit; one without is created at
		// post/create, and only creation sends kind and recommendation_kind.
		if(postBar == null) return false;

		Map<String, String> params = new HashMap<>();

		String url;
		if(postBar.getIdInServer() != null) {
			url = editUrl.replace("{post_id}", postBar.getIdInServer().toString());
		} else {
			url = createUrl;
			params.put("kind", postBar.getKind());
			params.put("recommendation_kind", postBar.getRecommendationKind());
		}

		params.put("name", postBar.getName());
		params.put("info", postBar.getInfo());
		params.put("collection_visibility", postBar.getVisibleLimit());
		params.put("logo_path", postBar.getLogoPath());
		params.put("logo_etag", postBar.getLogoEtag());
		params.put("icon_path", postBar.getIconPath());
		params.put("icon_etag", postBar.getIconEtag());

		// Boolean settings are sent as "1" or "0".
		params.put("accessible_by_all", postBar.getEveryoneScan() ? "1" : "0");
		params.put("admin_approve", postBar.getAdminAgree() ? "1" : "0");

		// Rules are sent as one JSON array string, e.g. rules "a" and "b" become ["a","b"]; the
		// field is omitted when there are no rules.
		if(EmptyCheckUtil.hasCollectionItems(postBar.getRules())) {
			JSONArray rules = new JSONArray();
			for(String s : postBar.getRules()) {
				rules.put(s);
			}
			params.put("rules", rules.toString());
		}

		JSONObject jsonObject = requestWithUserInfo(url, params);

		try {
			// The id from data.id is written back into postBar, so a later savePost on the same
			// object takes the edit path.
			if(jsonObject.getInt("state") == 200) {
				JSONObject postObj = jsonObject.getJSONObject("data");
				postBar.setIdInServer(JsonFieldUtils.getInteger(postObj, "id"));
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean followPost(Integer postId){
		return setFollow(postId, true);
	}

	public static boolean unfollowPost(Integer postId){
		return setFollow(postId, false);
	}

	/**
	 * Sends an empty parameter map through requestWithUserInfo; the flag only picks the follow or
	 * unfollow template.
	 */
	public static boolean setFollow(Integer postId, boolean isFollow){
		Map<String, String> params = new HashMap<>();

		String url = isFollow ? followUrl : unfollowUrl;
		url = url.replace("{post_id}", postId.toString());
		JSONObject jsonObject = requestWithUserInfo(url, params);
		try {
			if(jsonObject.getInt("state") == 200) return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 解散组贴
	 */
	public static ServerResponse dissolvePost(Integer postId){
		// Success is set only for state 200. For 40105 the message comes from data.err_msg; any
		// other state returns the result with neither success nor a message set.
		ServerResponse result = new ServerResponse();
		String url = dissolutionUrl.replace("{post_id}", postId.toString());
		JSONObject jsonObject = requestWithUserInfo(url, new HashMap());

		try {
			int state = jsonObject.getInt("state");
			if(state == 200) result.setSuccess(true);
			else if(state == 40105) {
				JSONObject err_data = jsonObject.getJSONObject("data");
				result.setMsg(err_data.getString("err_msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

}
