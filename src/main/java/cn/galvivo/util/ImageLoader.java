/*
 * Loads images into ImageViews through Glide, with variants that differ in how the address is
 * built (as given, joined to a caller prefix, placed under AppConfig.getUserRootDir(), or resolved
 * by buildImageUrl) and in which transformation is applied. Most entry points first show the
 * placeholder and stop when the address is blank. When the context is an Activity, they start the
 * request only if the Activity is neither finishing nor destroyed; other contexts load directly.
 * loadImageAuto picks between the circular loaders by the address scheme.
 */
package cn.galvivo.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.galvivo.consts.AppConfig;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.animation.GlideAnimation;

import java.io.File;

/**
 * Glide helpers that load images into views, skipping finishing or destroyed activities.
 */
public class ImageLoader {
    
    /**
     * Validate URL and apply placeholder if empty
     * 
     * @param imageView Target image view
     * @param url URL to validate
     * @param placeholderResId Placeholder resource ID
     * @return true if URL is valid, false if placeholder was applied
     */
    private static boolean applyPlaceholderIfEmpty(ImageView imageView, String url, int placeholderResId) {
        // When this returns false, each caller returns at once, so for a blank address the
        // placeholder set here stays as the final image and no Glide request is made.
        if (EmptyCheckUtil.isBlankText(url)) {
            imageView.setImageResource(placeholderResId);
            return false;
        }
        return true;
    }

    /**
     * FunName	：loadImage
     * Returns	：void
     * Brief	：Glide
     * Details	：按原图加载
     *
     * @param context
     * @param url
     * @param imageView
     */
    public static void loadImage(Context context, String url, int placeholder,
                                 ImageView imageView) {
        // A blank url shows the placeholder before the context is examined, so even a null context
        // still gets the placeholder.
        if (!applyPlaceholderIfEmpty(imageView, url, placeholder)) {
            return;
        }

        // A null context makes the method do nothing further; any other non-Activity context loads
        // without lifecycle checks.
        if (context != null) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // Glide rejects loads bound to a destroyed Activity, and a finishing one is
                // skipped the same way, so in both states no request is started and no error is
                // raised.
                boolean destroyed = isActivityDestroyed(activity);
                if (!activity.isFinishing() && !destroyed) {
                    // buildImageUrl keeps http(s) addresses and prefixes anything else with the
                    // user root dir, so "img/a.png" loads from AppConfig.getUserRootDir() +
                    // "img/a.png".
                    com.bumptech.glide.Glide.with(context)
                            .load(buildImageUrl(url))
                            .placeholder(placeholder)
                            .into(imageView);
                }
            } else {
                // An application or service context has no finishing state to check, and
                // Glide.with on such a context ties the request to the application lifecycle
                // rather than to a screen.
                com.bumptech.glide.Glide.with(context)
                        .load(buildImageUrl(url))
                        .placeholder(placeholder)
                        .into(imageView);
            }
        }
    }

    /**
     * FunName	：loadImageNoAnimation
     * Returns	：void
     * Brief	：按原图加载,只显示图片，没有动画
     * Details	：Glide
     *
     * @param context
     * @param url
     * @param imageView
     */
    public static void loadImageNoAnimation(Context context, String url, int placeholder,
                                            ImageView imageView) {
        if (!applyPlaceholderIfEmpty(imageView, url, placeholder)) {
            return;
        }

        if (context != null) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                boolean destroyed = isActivityDestroyed(activity);
                if (!activity.isFinishing() && !destroyed) {
                    // dontAnimate turns off Glide's transition, so the loaded image replaces the
                    // placeholder at once instead of fading in.
                    com.bumptech.glide.Glide.with(context)
                            .load(buildImageUrl(url))
                            .placeholder(placeholder)
                            .dontAnimate()
                            .into(imageView);
                }
            } else {
                com.bumptech.glide.Glide.with(context)
                        .load(buildImageUrl(url))
                        .placeholder(placeholder)
                        .dontAnimate()
                        .into(imageView);
            }
        }
    }

    /**
     * FunName	：loadImageTransformed
     * Returns	：void
     * Brief	：Glide
     * Details	：按原图加载,加载图片显示成圆形
     *
     * @param context
     * @param url
     * @param imageView
     */

    public static void loadImageTransformed(Context context, String url, int placeholder,
                                            ImageView imageView) {
        if (!applyPlaceholderIfEmpty(imageView, url, placeholder)) {
            return;
        }

        if (context != null) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                boolean destroyed = isActivityDestroyed(activity);
                if (!activity.isFinishing() && !destroyed) {
                    // The one-element transformation array applies only CircleCropTransformation,
                    // which takes this context, to the bitmap decoded from the address that
                    // buildImageUrl resolves.
                    com.bumptech.glide.Glide.with(context)
                            .load(buildImageUrl(url))
                            .placeholder(placeholder)
                            .transform(new BitmapTransformation[]{new CircleCropTransformation(context)})
                            .into(imageView);
                }
            } else {
                com.bumptech.glide.Glide.with(context)
                        .load(buildImageUrl(url))
                        .placeholder(placeholder)
                        .transform(new BitmapTransformation[]{new CircleCropTransformation(context)})
                        .into(imageView);
            }
        }
    }

    /**
     * FunName	：loadImageFromServer
     * Returns	：void
     * Brief	：Glide
     * Details	：加载服务器上的图片
     *
     * @param context
     * @param picPath
     * @param defaultPic
     * @param imageView
     */

    public static void loadImageFromServer(Context context, String picPath, final
    int defaultPic, ImageView imageView) {
        if (!applyPlaceholderIfEmpty(imageView, picPath, defaultPic)) {
            return;
        }

        if (context != null) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                boolean destroyed = isActivityDestroyed(activity);
                if (!activity.isFinishing() && !destroyed) {
                    com.bumptech.glide.Glide.with(context)
                            .load(AppConfig.getUserRootDir() + picPath)
                            .placeholder(defaultPic)
                            .into(imageView);
                }
            } else {
                com.bumptech.glide.Glide.with(context)
                        .load(AppConfig.getUserRootDir() + picPath)
                        .placeholder(defaultPic)
                        .into(imageView);
            }
        }
    }

    /**
     * FunName	：loadImageNoPlaceholder
     * Returns	：void
     * Brief	：Glide
     * Details	：加载图片，不设置占位图
     *
     * @param context
     * @param picPath
     * @param imageView
     */
    public static void loadImageNoPlaceholder(Context context, String picPath,
                                              ImageView imageView) {
        // There is no blank check and no placeholder here, so an empty picPath still starts a
        // request for the bare user root dir.
        if (context != null) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                boolean destroyed = isActivityDestroyed(activity);
                if (!activity.isFinishing() && !destroyed) {
                    com.bumptech.glide.Glide.with(context)
                            .load(AppConfig.getUserRootDir() + picPath)
                            .into(imageView);
                }
            } else {
                com.bumptech.glide.Glide.with(context)
                        .load(AppConfig.getUserRootDir() + picPath)
                        .into(imageView);
            }
        }
    }

    /**
     * Relies on Activity.isDestroyed, which needs API level 17. Every Activity branch in this
     * class pairs it with isFinishing.
     */
    public static boolean isActivityDestroyed(Activity activity) {
        return activity.isDestroyed();
    }

    /**
     * FunName	：loadImageWithPrefix
     * Returns	：void
     * Brief	：Glide
     * Details	：加载一个图片，不全的地址加上前面的前缀
     * （比如/storage/emulated/0/Android/data/cn.galvivo.xxx/）
     *
     * @param context
     * @param prefix
     * @param url
     * @param imageView
     */
    public static void loadImageWithPrefix(Context context, String prefix, String url,
                                           int placeholder, ImageView imageView) {
        // Only url is checked for blank text; prefix is used as given, even when empty.
        if (!applyPlaceholderIfEmpty(imageView, url, placeholder)) {
            return;
        }

        if (context != null) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                boolean destroyed = isActivityDestroyed(activity);
                if (!activity.isFinishing() && !destroyed) {
                    // prefix and url are joined with no separator, so prefix must end with "/"
                    // when url is relative, for example "/sdcard/app/" + "a.jpg".
                    com.bumptech.glide.Glide.with(context)
                            .load(prefix + url)
                            .placeholder(placeholder)
                            .into(imageView);
                }
            } else {
                com.bumptech.glide.Glide.with(context)
                        .load(prefix + url)
                        .placeholder(placeholder)
                        .into(imageView);
            }
        }
    }

    /**
     * FunName	：loadBitmap
     * Returns	：void
     * Brief	：Glide
     * Details	：以Bitmap方式加载图片到ImageView
     *
     * @param context
     * @param url
     * @param imageView
     */
    public static void loadBitmap(Context context, String url, ImageView imageView) {
        // asBitmap decodes to a static Bitmap, so an animated GIF shows only its first frame. Like
        // loadImageNoPlaceholder, this method has no blank check and no placeholder.
        if (context != null) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                boolean destroyed = isActivityDestroyed(activity);
                if (!activity.isFinishing() && !destroyed) {
                    com.bumptech.glide.Glide.with(context)
                            .load(AppConfig.getUserRootDir() + url)
                            .asBitmap()
                            .into(imageView);
                }
            } else {
                com.bumptech.glide.Glide.with(context)
                        .load(AppConfig.getUserRootDir() + url)
                        .asBitmap()
                        .into(imageView);
            }
        }
    }

    public static void loadImageAuto(Context context, String url, int defaultPic,
                                     ImageView imageView) {
        if (url != null && url.startsWith("http")) {
            loadImageCircle(context, url, defaultPic, imageView);
            return;
        }

        // Non-http addresses, including null, reach the blank check here. Any that pass are loaded
        // circle-cropped from AppConfig.getUserRootDir() + url.
        if (!applyPlaceholderIfEmpty(imageView, url, defaultPic)) {
            return;
        }

        if (context != null) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                boolean destroyed = isActivityDestroyed(activity);
                if (!activity.isFinishing() && !destroyed) {
                    com.bumptech.glide.Glide.with(context)
                            .load(AppConfig.getUserRootDir() + url)
                            .placeholder(defaultPic)
                            .transform(new BitmapTransformation[]{new CircleCropTransformation(context)})
                            .into(imageView);
                }
            } else {
                com.bumptech.glide.Glide.with(context)
                        .load(AppConfig.getUserRootDir() + url)
                        .placeholder(defaultPic)
                        .transform(new BitmapTransformation[]{new CircleCropTransformation(context)})
                        .into(imageView);
            }
        }
    }

    /**
     * FunName	：loadImageWithPrefixTransformed
     * Returns	：void
     * Brief	：Glide
     * Details	：加载圆形图片，不全的地址加上前面的前缀
     * （比如/storage/emulated/0/Android/data/cn.galvivo.xxx/）
     *
     * @param context
     * @param prefix
     * @param url
     * @param defaultPic
     * @param imageView
     */
    public static void loadImageWithPrefixTransformed(Context context, String prefix,
                                                      String url, int defaultPic,
                                                      ImageView imageView) {
        // As in loadImageWithPrefix, only url is tested for blank, and prefix is joined to it
        // verbatim before the circle crop.
        if (!applyPlaceholderIfEmpty(imageView, url, defaultPic)) {
            return;
        }

        if (context != null) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                boolean destroyed = isActivityDestroyed(activity);
                if (!activity.isFinishing() && !destroyed) {
                    com.bumptech.glide.Glide.with(context)
                            .load(prefix + url)
                            .placeholder(defaultPic)
                            .transform(new BitmapTransformation[]{new CircleCropTransformation(context)})
                            .into(imageView);
                }
            } else {
                com.bumptech.glide.Glide.with(context)
                        .load(prefix + url)
                        .placeholder(defaultPic)
                        .transform(new BitmapTransformation[]{new CircleCropTransformation(context)})
                        .into(imageView);
            }
        }
    }

    /**
     * FunName	：loadImageRounded
     * Returns	：void
     * Brief	：Glide
     * Details	：创建圆角矩形
     *
     * @param context
     * @param url
     * @param defaultPic
     * @param pix
     * @param imageView
     */
    public static void loadImageRounded(Context context, String url, int defaultPic, int pix,
                                        ImageView imageView) {
        if (!applyPlaceholderIfEmpty(imageView, url, defaultPic)) {
            return;
        }

        if (context != null) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                boolean destroyed = isActivityDestroyed(activity);
                if (!activity.isFinishing() && !destroyed) {
                    // pix goes straight to RoundedCornersTransformation with no CenterCrop first,
                    // unlike loadImageMultiTransform, so the corners are rounded on the bitmap as
                    // decoded.
                    com.bumptech.glide.Glide.with(context)
                            .load(AppConfig.getUserRootDir() + url)
                            .placeholder(defaultPic)
                            .transform(new BitmapTransformation[]{new RoundedCornersTransformation(context, pix)})
                            .into(imageView);
                }
            } else {
                com.bumptech.glide.Glide.with(context)
                        .load(AppConfig.getUserRootDir() + url)
                        .placeholder(defaultPic)
                        .transform(new BitmapTransformation[]{new RoundedCornersTransformation(context, pix)})
                        .into(imageView);
            }
        }
    }

    /**
     * The url is loaded exactly as given, with no root-dir prefix and no transformation, so the
     * caller must pass a complete address.
     */
    public static void loadImageDirect(Context context, String url, int defaultPic,
                                       ImageView imageView) {
        if (!applyPlaceholderIfEmpty(imageView, url, defaultPic)) {
            return;
        }

        // This method and the three after it do not null-check context, so the caller must supply
        // one.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            boolean destroyed = isActivityDestroyed(activity);
            if (!activity.isFinishing() && !destroyed) {
                // This guard covers only non-blank urls, because the blank path above already
                // called setImageResource on imageView.
                if (imageView == null) {
                    return;
                }

                com.bumptech.glide.Glide.with(context)
                        .load(url)
                        .placeholder(defaultPic)
                        .into(imageView);
            }
        } else {
            if (imageView == null) {
                return;
            }

            com.bumptech.glide.Glide.with(context)
                    .load(url)
                    .placeholder(defaultPic)
                    .into(imageView);
        }

    }

    /**
     * Works like loadImageDirect, but fixes the size Glide decodes to.
     */
    public static void loadImageResized(Context context, String url, int width, int height, int defaultPic,
                                        ImageView imageView) {
        if (!applyPlaceholderIfEmpty(imageView, url, defaultPic)) {
            return;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            boolean destroyed = isActivityDestroyed(activity);
            if (!activity.isFinishing() && !destroyed) {
                // override makes Glide decode to width by height pixels instead of the view's
                // measured size; for example, 200 and 200 give a 200x200 bitmap whatever the
                // layout.
                com.bumptech.glide.Glide.with(context)
                        .load(url)
                        .override(width, height)
                        .placeholder(defaultPic)
                        .into(imageView);
            }
        } else {
            // The same override applies outside an Activity, and width and height are passed on
            // without validation.
            com.bumptech.glide.Glide.with(context)
                    .load(url)
                    .override(width, height)
                    .placeholder(defaultPic)
                    .into(imageView);
        }
    }

    /**
     * Loads the url as given with a circle crop. loadImageAuto delegates here for addresses that
     * begin with "http".
     */
    public static void loadImageCircle(Context context, String url, int defaultPic,
                                       ImageView imageView) {
        if (!applyPlaceholderIfEmpty(imageView, url, defaultPic)) {
            return;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            boolean destroyed = isActivityDestroyed(activity);
            if (!activity.isFinishing() && !destroyed) {
                com.bumptech.glide.Glide.with(context)
                        .load(url)
                        .placeholder(defaultPic)
                        .transform(new BitmapTransformation[]{new CircleCropTransformation(context)})
                        .into(imageView);
            }
        } else {
            com.bumptech.glide.Glide.with(context)
                    .load(url)
                    .placeholder(defaultPic)
                    .transform(new BitmapTransformation[]{new CircleCropTransformation(context)})
                    .into(imageView);
        }
    }

    /**
     * 多重组合
     *
     * @param context
     * @param url
     * @param defaultPic
     * @param pix
     * @param imageView
     */
    public static void loadImageMultiTransform(Context context, String url, int defaultPic, int pix,
                                               ImageView imageView) {
        if (!applyPlaceholderIfEmpty(imageView, url, defaultPic)) {
            return;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            boolean destroyed = isActivityDestroyed(activity);
            if (!activity.isFinishing() && !destroyed) {
                // Transformations run in array order, so the bitmap is first center-cropped to the
                // view and then its corners are rounded by pix, which keeps the corners on the
                // cropped edges.
                com.bumptech.glide.Glide.with(context)
                        .load(url)
                        .placeholder(defaultPic)
                        .transform(new BitmapTransformation[]{new CenterCrop(context), new
                                RoundedCornersTransformation(context, pix)})
                        .into(imageView);
            }
        } else {
            com.bumptech.glide.Glide.with(context)
                    .load(url)
                    .placeholder(defaultPic)
                    .transform(new BitmapTransformation[]{new CenterCrop(context), new
                            RoundedCornersTransformation(context, pix)})
                    .into(imageView);
        }
    }

    /**
     * FunName	：loadImageFileOrUrl
     * Returns	：void
     * Brief	：Glide
     * Details	：先从本地加载，如果本地没有就从网络加载
     *
     * @param context
     * @param prefix
     * @param url
     * @param imageView
     */
    public static void loadImageFileOrUrl(Context context, String prefix, String url,
                                          int placeholder, ImageView imageView) {
        if (!applyPlaceholderIfEmpty(imageView, url, placeholder)) {
            return;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            boolean destroyed = isActivityDestroyed(activity);
            if (!activity.isFinishing() && !destroyed) {
                // File.exists runs on the calling thread before the request starts. For example,
                // prefix "/sdcard/app/" with url "a.jpg" loads /sdcard/app/a.jpg when that file
                // exists, and otherwise AppConfig.getUserRootDir() + "a.jpg".
                File imageFile = new File(prefix + url);
                if (imageFile.exists()) {
                    com.bumptech.glide.Glide.with(context)
                            .load(imageFile)
                            .placeholder(placeholder)
                            .into(imageView);
                } else {
                    com.bumptech.glide.Glide.with(context)
                            .load(AppConfig.getUserRootDir() + url)
                            .placeholder(placeholder)
                            .into(imageView);
                }
            }
        } else {
            // This branch passes the File itself, as the Activity branch does.
            // The on-disk check and the fallback are the same in both.
            File imageFile = new File(prefix + url);
            if (imageFile.exists()) {
                com.bumptech.glide.Glide.with(context)
                        .load(imageFile)
                        .placeholder(placeholder)
                        .into(imageView);
            } else {
                com.bumptech.glide.Glide.with(context)
                        .load(AppConfig.getUserRootDir() + url)
                        .placeholder(placeholder)
                        .into(imageView);
            }
        }
    }

    /**
     * 设置背景
     *
     * @param context
     * @param viewGroup
     */
    public static void loadPlaceholderBackground(Context context, final ViewGroup viewGroup) {
        // No blank check, placeholder or lifecycle check happens here. The fixed string literal is
        // the model, and a ViewTarget on the ViewGroup receives the decoded drawable instead of an
        // ImageView.
        com.bumptech.glide.Glide.with(context)
                .load("你需要加载的网址或其他参数")
                .into(new com.bumptech.glide.request.target.ViewTarget<View, com.bumptech.glide.load.resource.drawable.GlideDrawable>(viewGroup) {
                    @Override
                    public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
                                  GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                        // The ViewGroup background is set from resource.getCurrent() rather than
                        // shown in an image view, so the drawable fills the container's
                        // background.
                        viewGroup.setBackground(resource.getCurrent());
                    }
                });
    }

    public static String buildImageUrl(String url) {
        if (EmptyCheckUtil.hasText(url)) {
            String lower = url.toLowerCase();
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                return AppConfig.getUserRootDir() + url;
            }
            return url;
        }
        return null;
    }
}
