/*
 * Sends a ShareObject to the WeChat, QQ or Weibo SDK, chosen by its channel code and share type.
 * Stored image paths are first turned into bitmaps or file paths under AppConfig.rootDir. Channels
 * 12, 15, 16 and 18 skip the SDKs and only get a toast and the callback. WeChat mini-program
 * shares cache a compressed logo on a worker thread, then send from the main thread. The WeChat
 * and Weibo API objects are created on first use and reused, while QQ gets a new Tencent instance
 * for each share.
 */
package cn.galvivo.ui.activity.hanlder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.server.handler.film.WeiboLoginHelper;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.HttpHelper;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.ToastUtil;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * 分享辅助类
 */
public class ShareHelper {

    private IWXAPI wxApi;

    /**
     * Creates and registers the WeChat API against the activity on the first call, then reuses it,
     * so registration happens once per helper.
     */
    public IWXAPI getWxApi() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        return wxApi;
    }

    private com.sina.weibo.sdk.api.share.IWeiboShareAPI weiboApi;
    /**
     * Same lazy pattern as getWxApi: the Weibo API is created and registered once and kept for
     * this helper.
     */
    public com.sina.weibo.sdk.api.share.IWeiboShareAPI getWeiboApi() {
        if (weiboApi == null) {
            weiboApi = com.sina.weibo.sdk.api.share.WeiboShareSDK.createWeiboAPI(activity, "YOUR_WEIBO_APP_KEY");
            weiboApi.registerApp();
        }
        return weiboApi;
    }

    private Activity activity;

    public ShareHelper(Activity activity) {
        super();
        this.activity = activity;
    }

    public void share(ShareObject shareObject) {
        // Shares with no callback. Only the SDK-free channels below ever invoke the callback.
        share(shareObject, null);
    }

    /**
     * 分享对象
     */
    public void share(ShareObject shareObject, ShareCallback cb) {
        // These channel codes are handled without any SDK. A toast appears only when the title has
        // text, and the callback runs if one was given. No other channel calls cb.
        if (shareObject.channel.equals("12") || shareObject.channel.equals("15") || shareObject.channel.equals("16") || shareObject.channel.equals("18")) {
            if (EmptyCheckUtil.hasText(shareObject.title)) {
                ToastUtil.showToast(activity, MyApplication.getResString(R.string.s_s));
            }
            if (cb != null) {
                cb.onShareHandled();
            }
            return;
        }
        // 分享到微信
        if (shareObject.channel.equals("2") || shareObject.channel.equals("1")) {

            // 分享类型
            if (shareObject.channel.equals("2") && shareObject.share_type.equals("normal") && shareObject.page_type != null && shareObject.page_type.equals("mp")) {
                // Channel 2 with a normal share and page_type mp goes out as a mini program
                // instead of a web page. The method returns at once because the send happens
                // later, from a worker thread and then the main handler.
                shareMiniProgram(shareObject);
                return;
            }

            // 普通类型
            if (shareObject.share_type.equals("normal")) {
                // Channel 1 posts to the timeline and 2 to a chat. mini_path is read relative to
                // rootDir, and inner/logo.jpg is used when it is blank.
                shareWebpageToWx(shareObject.url, shareObject.title, shareObject.desc, loadBitmap(shareObject.mini_path), shareObject.channel.equals("1"));
            }
            // 图片类型
            else if (shareObject.share_type.equals("image")) {
                // logo_url is the full image and mini_path its thumbnail. Any other share type on
                // these channels sends nothing.
                shareImageToWx(loadBitmap(shareObject.logo_url), loadBitmap((shareObject.mini_path)), shareObject.channel.equals("1"));
            }
        }
        // 分享到QQ
        else if (shareObject.channel.equals("6") || shareObject.channel.equals("7")) {
            // 普通类型
            if (shareObject.share_type.equals("normal")) {
                // Channel 7 targets QZone and 6 plain QQ. The QQ calls take file paths rather than
                // bitmaps.
                shareToQq(shareObject.url, shareObject.title, shareObject.desc, resolveLogoPath(shareObject.mini_path), shareObject.channel.equals("7"));
            }
            // 图片类型
            else {
                shareQqImage(resolveLogoPath(shareObject.logo_url), shareObject.channel.equals("7"));
            }
        }
        // 分享到微博
        else if (shareObject.channel.equals("4")) {
            // 普通类型
            if (shareObject.share_type.equals("normal")) {
                // On Weibo, every share type other than normal is sent as an image share.
                shareToWeibo(shareObject.url, shareObject.title, shareObject.desc, loadBitmap(shareObject.mini_path));
            }
            // 图片类型
            else {
                shareImageToWeibo(loadBitmap(shareObject.logo_url), loadBitmap((shareObject.mini_path)));
            }
        }
    }

    private void shareMiniProgram(final ShareObject shareObject) {
        // 缓存小图标
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The cached thumbnail name comes from the logo URL. For example, a/b.jpg becomes
                // a/b.jpg_mini.jpg, and resolveCachedImage later strips the user root prefix from
                // it.
                String miniPath = shareObject.mp_logo_url + "_mini.jpg";
                // Runs off the main thread because resolveCachedImage may download and compress
                // the logo. Its result overwrites mini_path on the caller's ShareObject.
                shareObject.mini_path = resolveCachedImage(shareObject.mp_logo_url, miniPath);

                // The request is posted back to the main thread once the cached thumbnail path is
                // known, and loadBitmap reads that path relative to rootDir.
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        shareMiniProgramToWx(shareObject.url, shareObject.mpid,
                                shareObject.mp_page_path,
                                shareObject.title, shareObject.desc, loadBitmap(shareObject.mini_path));
                    }
                });
            }
        }).start();
    }

    /**
     * 分享图片
     */
    public void shareImage(ShareObject shareObject) {
        // Unlike share, this entry point takes absolute image paths and only sends image-type
        // shares. A normal share type does nothing here.
        if (shareObject == null) {
            return;
        }

        if (shareObject.channel.equals("2") || shareObject.channel.equals("1")) {
            if (shareObject.share_type.equals("image")) {
                shareImageToWx(loadBitmap(shareObject.logo_url, true), loadBitmap((shareObject.mini_path), true), shareObject.channel.equals("1"));
            }
        }
        // QQ
        else if (shareObject.channel.equals("6")) {
            if (shareObject.share_type.equals("image")) {
                shareQqImage(resolveLogoPath(shareObject.logo_url, true), shareObject.channel.equals("7"));
            }
        }
    }

    private Bitmap loadBitmap(String path) {
        // Reads relative to rootDir, with the bundled logo as fallback.
        return loadBitmap(path, false);
    }

    private Bitmap loadBitmap(String path, boolean absolute) {
        // An absolute path is decoded as given, with no fallback, so a missing or undecodable file
        // yields null from BitmapFactory.decodeFile.
        if (absolute) {
            return BitmapFactory.decodeFile(path);
        }
        // A blank relative path falls back to the bundled logo before rootDir is prefixed.
        if (EmptyCheckUtil.isBlankText(path)) {
            path = "inner/logo.jpg";
        }
        return BitmapFactory.decodeFile(AppConfig.rootDir + path);
    }

    private String resolveLogoPath(String path) {
        return resolveLogoPath(path, false);
    }

    private String resolveLogoPath(String path, boolean absolute) {
        // Follows the same path rules as loadBitmap but returns the string, because the QQ calls
        // take file paths.
        if (absolute) {
            return path;
        }
        if (EmptyCheckUtil.isBlankText(path)) {
            path = "inner/logo.jpg";
        }
        return AppConfig.rootDir + path;
    }

    /**
     * @param targetUrl  消息的超链接，点击消息后跳转的链接
     * @param title      消息的标题
     * @param summary    消息的内容
     * @param imageUrl   分享图片路径
     * @param shareZone  分享到QZone
     */
    private void shareToQq(String targetUrl, String title, String summary, String imageUrl, boolean shareZone) {
        // A new Tencent instance is created on every call, and each request reports to a new
        // QQShareListener.
        Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);//标题
        params.putString("summary", summary);//内容
        params.putString("targetUrl", targetUrl);//链接
        // The QZone request puts a one-element list under imageUrl, while the QQ request puts a
        // single string there. The key type therefore depends on the target.
        if (shareZone) {
            ArrayList<String> imageUrls = new ArrayList<>();
            imageUrls.add(imageUrl);
            params.putSerializable("imageUrl", imageUrls);
        } else {
            params.putString("imageUrl", imageUrl);
        }
        params.putString("appName", activity.getString(R.string.colorv));
        if (shareZone) {
            mTencent.shareToQzone(activity, params, new QQShareListener());
        } else {
            mTencent.shareToQQ(activity, params, new QQShareListener());
        }
    }

    private void shareQqImage(String imgPath, boolean shareZone) {
        // Shares a local image file by path through a fresh Tencent instance.
        Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
        Bundle params = new Bundle();
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", imgPath);
        params.putString("appName", activity.getString(R.string.colorv));
        mTencent.shareToQQ(activity, params, new QQShareListener());
    }

    private void shareToWeibo(String url, String title, String desc, Bitmap icon) {
        // 初始化一个 WebpageObject 对象
        WebpageObject mediaObject = new WebpageObject();
        // Each Weibo object gets its own GUID from the SDK utility.
        mediaObject.identify = com.sina.weibo.sdk.utils.Utility.generateGUID();
        mediaObject.title = title;
        mediaObject.description = desc;
        if (icon != null) {
            mediaObject.setThumbImage(icon);
        }
        mediaObject.actionUrl = url;

        ImageObject imageObject = new ImageObject();
        imageObject.identify = com.sina.weibo.sdk.utils.Utility.generateGUID();
        // thumbData and imageData are both the 80x80 JPEG from compressThumbnail, so a null icon
        // leaves both null.
        imageObject.thumbData = compressThumbnail(icon, false);
        imageObject.description = desc;
        imageObject.title = title;
        imageObject.imageData = compressThumbnail(icon, false);

        // 用 WebpageObject 对象初始化一个 WeiboMessage 对象
        com.sina.weibo.sdk.api.WeiboMultiMessage weiboMessage = new com.sina.weibo.sdk.api.WeiboMultiMessage();
        weiboMessage.mediaObject = mediaObject;
        weiboMessage.imageObject = imageObject;

        // 用 WeiboMessage 对象初始化一个 SendMessageToWeiboRequest 的实例
        com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest request = new com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        // 发送请求
        if (WeiboLoginHelper.isWeiboInstalled(activity)) {
            // The request goes out only when the Weibo client is installed. Otherwise a toast is
            // shown and nothing is sent.
            getWeiboApi().sendRequest(activity, request);
        } else {
            ToastUtil.showToast(activity, activity.getString(R.string.no_weibo_setup));
        }
    }

    private void shareImageToWeibo(Bitmap icon, Bitmap bitmap) {
        ImageObject imageObject = new ImageObject();
        // icon is the full image and bitmap the thumbnail. Each is set on the object and also
        // compressed to 80x80 JPEG bytes.
        imageObject.setImageObject(icon);
        imageObject.setThumbImage(bitmap);
        imageObject.thumbData = compressThumbnail(bitmap, false);
        imageObject.imageData = compressThumbnail(icon, false);

        // 用 ImageObject 对象初始化一个 WeiboMessage 对象
        com.sina.weibo.sdk.api.WeiboMultiMessage weiboMessage = new com.sina.weibo.sdk.api.WeiboMultiMessage();
        weiboMessage.imageObject = imageObject;

        com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest request = new com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        // 发送请求
        if (WeiboLoginHelper.isWeiboInstalled(activity)) {
            getWeiboApi().sendRequest(activity, request);
        } else {
            ToastUtil.showToast(activity, activity.getString(R.string.no_weibo_setup));
        }
    }

    private void shareWebpageToWx(String url, String title, String desc, Bitmap icon, boolean friendsCircle) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // On the timeline the description is also used as the title. In a chat the real title is
        // kept.
        msg.title = friendsCircle ? desc : title;
        msg.description = desc;
        msg.thumbData = compressThumbnail(icon, false);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "transaction_share";
        req.message = msg;
        req.scene = friendsCircle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        getWxApi().sendReq(req);
    }

    private void shareImageToWx(Bitmap icon, Bitmap bitmap, boolean friendsCircle) {
        // A missing main image ends the share silently.
        if (icon == null) {
            return;
        }
        WXImageObject imageObject = new WXImageObject(icon);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;
        if (bitmap == null) {
            // Without a separate thumbnail, an 80x80 scaled copy of the main image is used.
            bitmap = Bitmap.createScaledBitmap(icon, 80, 80, true);
        }
        // The main image is recycled right after the image object and the fallback thumbnail are
        // made from it, so the caller's bitmap can no longer be drawn.
        icon.recycle();
        msg.thumbData = compressThumbnail(bitmap, false);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "transaction_image";
        req.message = msg;
        req.scene = friendsCircle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        getWxApi().sendReq(req);
    }

    /**
     * 分享到微信小程序
     */
    private void shareMiniProgramToWx(String url, String userName,
                                      String path, String title, String desc, Bitmap icon) {

        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = url;       // 网页链接
        // userName carries the mini-program id from shareObject.mpid, and path is the page inside
        // it.
        miniProgramObj.userName = userName;     // 小程序id
        miniProgramObj.path = path;            //小程序页面路径；
        // Outside the online environment the type is set to the trial code listed below. Online,
        // the type is left unset.
        if (!AppConfig.isOnlineEnv) {
            // release=0;develop=1;trial=2;
            miniProgramObj.miniprogramType = 2;
        }

        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;                    // 小程序消息title
        msg.description = desc;               // 小程序消息desc
        msg.thumbData = compressThumbnail(icon, false);     // 小程序消息封面图片

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Scene 0 is the chat session, so mini-program cards are never posted to the timeline.
        req.transaction = "";
        req.scene = 0; // 会话
        req.message = msg;
        getWxApi().sendReq(req);
    }


    /**
     * Crops a square whose side is the image's shorter edge and scales it to 80x80 in RGB_565. It
     * returns JPEG bytes at quality 100, and a null image gives null. Example: a 1920x1080 image
     * uses its left 1080x1080 square.
     */
    public static byte[] compressThumbnail(Bitmap image, boolean autoRecycle) {
        if (image == null) {
            return null;
        }
        // 创建一个空的80*80的Bitmap
        Bitmap resultBitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.RGB_565);
        // 根据指定的位图重新创建Canvas
        Canvas tangas = new Canvas(resultBitmap);

        // factor and srcResource always hold the same value, the shorter side, giving a square
        // source rectangle.
        int factor;
        int srcResource;

        // 判断取原始图片的小边作为正方形绘制
        if (image.getHeight() > image.getWidth()) {
            // 宽< 高
            factor = image.getWidth();
            srcResource = image.getWidth();
        } else {
            // 宽 >= 高时，取高作为裁剪基准
            factor = image.getHeight();
            srcResource = image.getHeight();
        }

        // The rectangle is anchored at 0,0, so the crop is taken from the top-left corner, not the
        // center.
        Rect src = new Rect(0, 0, srcResource, factor);
        Rect dest = new Rect(0, 0, 80, 80);

        // 从指定的图片绘制到Canvas上
        tangas.drawBitmap(image, src, dest, null);

        // The source is freed only when autoRecycle is set. Every call in this class passes false,
        // so callers' bitmaps stay usable.
        if (autoRecycle) {
            // 回收原图片
            image.recycle();
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // 压缩Bitmap到ByteArrayOutputStream中
        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        // 回收新创建的Bitmap
        resultBitmap.recycle();
        // The scaled bitmap is recycled before the bytes are read, which works because the JPEG
        // data is already in the stream.
        byte[] bitmapData = output.toByteArray();

        // Closing a ByteArrayOutputStream has no effect, and any failure here is only logged.
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmapData;

    }

    /**
     * Makes sure a compressed copy of a remote image exists at rootDir plus cachedImage. A valid
     * existing copy returns at once. Otherwise the original is fetched if absent and compressed
     * with the limits below. Both arguments are paths relative to rootDir and the user root.
     */
    public void cacheCompressedImage(String remoteImage, String cachedImage) {
        // 本地已经有了
        String localCachedImagePath = AppConfig.rootDir + cachedImage;
        if (new File(localCachedImagePath).exists() && FileUtil.isValidFile(localCachedImagePath)) {
            return;
        }

        String originalImagePath = AppConfig.rootDir + remoteImage;
        // 缓存原始文件
        if (!new File(originalImagePath).exists()) {
            // The original is fetched only when it is absent locally, from the user root URL plus
            // the same relative path, and stored at rootDir plus that path.
            HttpHelper.getInstance().downloadFile(AppConfig.getUserRootDir() + remoteImage, null, null, originalImagePath);
        }
        // 压缩文件，以便分享
        ImageUtil.INS.compressImageWithLength(originalImagePath, localCachedImagePath, 100, 100, 90);
    }

    /**
     * Works like cacheCompressedImage but accepts paths that may include the user root prefix. It
     * strips the prefix and returns the relative cached path for loadBitmap. It may download,
     * which is why shareMiniProgram calls it off the main thread.
     */
    public String resolveCachedImage(String url, String shareImgMini) {
        // 剔除绝对路径
        String sharePath = shareImgMini;
        // Example: with user root R, the path R followed by x/y.jpg_mini.jpg becomes
        // x/y.jpg_mini.jpg.
        if (sharePath.contains(AppConfig.getUserRootDir())) {
            sharePath = sharePath.replace(AppConfig.getUserRootDir(), "");
        }

        // 本地已经有了
        String localCachedImagePath = AppConfig.rootDir + sharePath;
        // An existing cached file returns the relative path without touching the network.
        if (new File(localCachedImagePath).exists() && FileUtil.isValidFile(sharePath)) {
            return sharePath;
        }

        // 剔除绝对路径
        String remoteImgPath = url;
        if (remoteImgPath.contains(AppConfig.getUserRootDir())) {
            remoteImgPath = remoteImgPath.replace(AppConfig.getUserRootDir(), "");
        }
        String originalImagePath = AppConfig.rootDir + remoteImgPath;

        // 缓存原始文件
        if (!new File(originalImagePath).exists()) {
            // The download uses the url exactly as passed, prefix included. Only the local target
            // uses the stripped path.
            HttpHelper.getInstance().downloadFile(url, null, null, originalImagePath);
        }
        // 压缩文件，以便分享
        ImageUtil.INS.compressImageWithLength(originalImagePath, localCachedImagePath, 100, 100, 90);
        // The relative path is returned whether the copy was found or just built.
        return sharePath;
    }


    /**
     * Notified only for the channels that share handles without an SDK.
     */
    public static interface ShareCallback {
        public void onShareHandled();
    }

}
