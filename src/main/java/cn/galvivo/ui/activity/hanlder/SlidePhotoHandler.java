/*
 * Brings user photos into app storage and derives square crops from them. handleNewPhoto copies a
 * downscaled version named by the source's MD5, then cropPhotoDefault decodes it, records its
 * size, builds a matrix that scales and shifts it into the standard square frame, and renders a
 * 160-pixel JPEG preview through that matrix. The static copy helpers reuse an existing file with
 * the same hash name instead of writing again. PhotoLoadTask runs handleNewPhoto off the UI thread
 * and publishes the result into SlideResTempCache keyed by source path.
 */
package cn.galvivo.ui.activity.hanlder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import cn.galvivo.bean.Photo;
import cn.galvivo.cache.SlideResTempCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.FilmDefaults;
import cn.galvivo.server.bean.film.StudioPhoto;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public enum SlidePhotoHandler {
    INS;
    public static final int PhotoSquareLogoSize = 160;

    public static final String photoCachePath = AppConfig.rootDir + "cache/photos/";

    /**
     * 处理照片 - 1：截取方形照片， 2：生成用于预览的缩略图
     * */
    public Photo handleNewPhoto(String path) {
        // The content hash names the stored copy, so two imports of the same file share one copy;
        // an empty hash aborts.
        String md5 = Md5Util.fileMd5(path);
        if(TextUtils.isEmpty(md5)) return null;
        String origPath = copyPhoto(path, md5);
        if(TextUtils.isEmpty(origPath)) return null;

        // Unlike the stored file, this name is random per call, so each import gets its own name
        // even for identical files.
        String name = UUID.randomUUID().toString().replaceAll("-", "");
        Photo photo = new Photo(origPath, name);
        // The source path is kept so reloadPhotos can copy it again if the stored copy disappears.
        photo.setCheckPath(path);

        //裁剪，生成标准方形比例矩阵
        if (!cropPhotoDefault(photo)) {
            return null;
        }
        return photo;
    }

    /**
     * 缺省规则生成标准方形比例图片、标准方形比例矩阵
     * */
    public boolean cropPhotoDefault(Photo photo) {
        if (photo == null || TextUtils.isEmpty(photo.getOrigPath())) {
            return false;
        }
        Bitmap origBitmap = ImageUtil.INS.decodeFileAndRotate(photo.getOrigPath(), -1, -1, true);
        if (origBitmap == null || origBitmap.isRecycled()) return false;
        photo.setOrigSize(new Rect(0, 0, origBitmap.getWidth(), origBitmap.getHeight()));
        // Face data is cleared and null is passed below, so the default positioning rule is used.
        photo.setFaceRectRatio(null);

        // A fresh Rect copy, so the shared default frame is not changed through the Photo.
        Rect squareRect = new Rect(FilmDefaults.square1704Frame);
        photo.setCropedSquareSize(squareRect);

        /**
         * 1：根据缩放规则，获得方形的标准矩阵。
         * */
        photo.setStdSquareMatrix(getDefaultStandardMatrix(origBitmap, null,
                squareRect.width(), squareRect.height()));

        //2：创建方形预览图
        createSquareLogo(photo, origBitmap);
        return true;
    }


    /**
     * 根据标准修正比例，裁切第一次裁切后的图片，获得最终的裁切结果。也可以用于预览
     *
     * @param standardFixMatrix 标准修正比例
     */
    public Bitmap cropBitmapByStandardMatrix(Bitmap srcBitmap, Matrix standardFixMatrix, int newWidth, int newHeight) {
        // Draws srcBitmap through the matrix onto a blank ARGB canvas of the requested size;
        // whatever the matrix maps outside it is cut off and uncovered areas stay transparent.
        Bitmap resultBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        // 需要生成的矩阵
        Matrix matrix = new Matrix();

        // 添加缩放矩阵
        matrix.postConcat(standardFixMatrix);

        // 进行裁剪
        Canvas canvas = new Canvas(resultBitmap);
        // 设置抗锯齿
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(srcBitmap, matrix, paint);
        return resultBitmap;
    }

    /**
     * 生成方形预览图
     */
    public void createSquareLogo(Photo photo, Bitmap srcBitmap) {
        if(photo == null) return;

        // With no bitmap supplied it decodes the original itself; a second null means the file
        // could not be decoded and no logo is written.
        if(srcBitmap == null) {
            srcBitmap = ImageUtil.INS.decodeFileAndRotate(photo.getOrigPath(), -1, -1);
        }

        if(srcBitmap == null) return;

        Bitmap LogoBitmap = Bitmap.createBitmap(PhotoSquareLogoSize, PhotoSquareLogoSize, Bitmap.Config.ARGB_8888);

        // The std matrix maps the photo into the crop frame, then postScale shrinks the frame to
        // 160 pixels; e.g. a frame 800 wide gives 160 / 800 = 0.2.
        float scale = 1.0f * PhotoSquareLogoSize
                /  photo.getCropedSquareSize().width();

        Matrix matrix = new Matrix();

        //设置放大缩小矩阵
        matrix.postConcat(photo.getStdSquareMatrix());
        matrix.postScale(scale, scale);

        Canvas canvas = new Canvas(LogoBitmap);
        // 设置抗锯齿
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(srcBitmap, matrix, paint);

        ImageUtil.INS.saveBitmapToFile(LogoBitmap, photo.getCropedSquarePath(), 80, Bitmap.CompressFormat.JPEG);
    }

    /**
     * 默认规则生成标准方形比例矩阵
     *
     * @param faceRectBitmapRatio 人脸占整个bitmap图形比例
     * @param destWidth           目标宽度
     * @param destHeight          目标高度
     */
    public Matrix getDefaultStandardMatrix(Bitmap bitmap, RectF faceRectBitmapRatio, int destWidth, int destHeight) {
        // Returns null for a missing or recycled bitmap.
        if (bitmap == null || bitmap.isRecycled()) return null;

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        int width = destWidth;
        int height = destHeight;

        //起始缩放尺寸
        float startScaledWidth = width;
        float startScaledHeight = height;
        // Cover scaling: the larger ratio makes the image fill the destination on both sides, with
        // overflow on one. E.g. 2000x1000 into 1000x1000: ratios 0.5 and 1.0, scale 1.0, scaled
        // size 2000x1000.
        float scaleBitmap = Math.max(startScaledWidth
                / bitmapWidth, startScaledHeight / bitmapHeight);

        // 缩放矩阵
        Matrix matrix = new Matrix();

        // 添加缩放矩阵
        matrix.postScale(scaleBitmap, scaleBitmap);

        //缩放后尺寸
        float scaledWidth = bitmapWidth * scaleBitmap;
        float scaledHeight = bitmapHeight * scaleBitmap;
        //源图宽高比是否大于目标宽高比
        int widthHeightRatio = ((bitmapWidth * 1d / bitmapHeight) > (width * 1d / height) ? 1 : 0);

        //将人脸的坐标按照缩放比例转换
        RectF scaledFaceRect = null;
        if (faceRectBitmapRatio != null) {
            // The face rect comes as fractions of the bitmap, so multiplying by the scaled size
            // gives pixels in scaled space.
            scaledFaceRect = new RectF(faceRectBitmapRatio.left * scaledWidth, faceRectBitmapRatio.top * scaledHeight,
                    faceRectBitmapRatio.right * scaledWidth, faceRectBitmapRatio.bottom * scaledHeight);
        }

        // These offsets are applied after the scale, so they are in scaled pixels, and negative
        // values move the image up or left.
        float dstX = 0f, dstY = 0f;

        if (scaledFaceRect == null) { //根据缺省比例定位
            // No face: vertical overflow is shifted up by 30% of the excess, keeping more of the
            // top; e.g. scaled height 1500 into 1000 gives dstY -150. Horizontal overflow is
            // centred: scaled width 2000 into 1000 gives dstX -500.
            if (widthHeightRatio == 0) { // 按width 缩放
                dstY = (scaledHeight - height) * -0.3f;
                dstY = dstY > 0 ? 0 : dstY;

            } else { //按height 缩放
                //直接在原中心点左右缩放
                dstX = (scaledWidth - width) * -1f / 2;
            }
        } else {

            // A face narrower than a quarter of the shorter scaled side counts as small, and the
            // frame is then placed so the face centre sits 30% down rather than halfway.
            float marginBitmap = Math.min(scaledWidth / 4, scaledHeight / 4);
            float marginRatio = 0.5f;
            if (scaledFaceRect.width() < marginBitmap) {
                //人脸只占整张图一部分，留大一点的空间的，向下移动目标框
                marginRatio = 0.3f;
            }

            //有人脸，按人脸中心缩放
            if (widthHeightRatio == 0) {

                //按下移一定比例后的中心点，裁剪框下移
                float rawY = scaledFaceRect.centerY() - marginRatio * height;
                // Clamping keeps the frame inside the scaled image: scaled height 1500, frame
                // 1000, face centre 1400 with ratio 0.5 gives rawY 900, clamped to 500.
                if (rawY < 0) rawY = 0;
                if (rawY + height > scaledHeight) rawY = scaledHeight - height;

                dstY = -1 * rawY;
            } else {
                // Horizontal overflow always centres the face, with the same clamping against the
                // scaled width.
                float rawX = scaledFaceRect.centerX() - 0.5f * width;

                if (rawX < 0) rawX = 0;
                if (rawX + width > scaledWidth) rawX = scaledWidth - width;

                dstX = -1 * rawX;
            }
        }

        //设置缩放位置矩阵
        matrix.postTranslate(dstX, dstY);

        return matrix;
    }

    public static boolean reloadPhotos(List<Photo> photos) {
        // For each photo whose stored file is blank or gone, copies its source path again; photos
        // with no source path or a failed copy are removed from the list in place. Returns true in
        // every case.
        if (photos != null && photos.size() > 0) {
            List<Photo> fails = new ArrayList<>();
            for (Photo photo : photos) {
                if (EmptyCheckUtil.isBlankText(photo.getOrigPath()) || !new File(photo.getOrigPath()).exists()) {
                    if (EmptyCheckUtil.hasText(photo.getCheckPath())) {
                        String newPath = copyPhoto(photo.getCheckPath(), null);
                        if (EmptyCheckUtil.hasText(newPath)) {
                            photo.setOrigPath(newPath);
                        } else {
                            fails.add(photo);
                            continue;
                        }
                    } else {
                        fails.add(photo);
                        continue;
                    }
                }
            }
            // Removal waits until after the loop, since removing inside the for-each would throw
            // ConcurrentModificationException.
            photos.removeAll(fails);
        }
        return true;
    }

    public void deletePhoto(Photo photo) {
        if (photo == null) return;

        try {
            // Only the square preview file is deleted; the stored original stays, and errors are
            // ignored.
            new File(photo.getCropedSquarePath()).delete();
        } catch (Exception e) {
        }
    }

    public static Photo clone(Photo srcPhoto, boolean copyImage) {
        if (srcPhoto == null) return null;

        Photo newPhoto = null;
        try {
            // If clone throws CloneNotSupportedException, the method returns null.
            newPhoto = (Photo)srcPhoto.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        if (newPhoto == null) return null;

        // With copyImage the clone gets a new random name and its own preview file, so deleting
        // one preview leaves the other; without it both point at the same file.
        if (copyImage) {
            String name = UUID.randomUUID().toString().replace("-", "");
            newPhoto.setName(name);
            newPhoto.setCropedSquarePath(photoCachePath + name + "_crop_square.png");

            FileUtil.INS.copyFile(srcPhoto.getCropedSquarePath(), newPhoto.getCropedSquarePath());
        }
        return newPhoto;
    }

    public static String copyPhoto(String fromPath, String md5) {
        if (md5 == null) {
            md5 = Md5Util.fileMd5(fromPath);
            if(TextUtils.isEmpty(md5)) return  null;
        }
        //拷贝图片
        boolean hasAlphaChannel = fromPath.toLowerCase().endsWith(".png");

        String destPath = AppConfig.rootDir + "photos/" + AppConfig.userImageDir + "/" + md5
                + (hasAlphaChannel ? ".png" : ".jpg");
        // An existing file under this hash is reused untouched, whatever size it was written at.
        if (!new File(destPath).exists()) {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fromPath, option);
            // The shorter side is scaled to 960, or to 1536 when either side exceeds 2048. E.g.
            // 4000x3000 gives 1536 / 3000 = 0.512 and is re-encoded; 800x600 gives 1.6, so the
            // file is copied byte for byte.
            int maxSideLength = 960;
            if (option.outWidth > 2048 || option.outHeight > 2048) {
                maxSideLength = 1536;
            }
            float scale = 1.0f;
            if (option.outWidth >= option.outHeight) {
                scale = maxSideLength * 1f / option.outHeight;
            } else {
                scale = maxSideLength * 1f / option.outWidth;
            }
            if (scale < 1.0f) {
                Bitmap bitmap = ImageUtil.INS.decodeFileAndRotate(fromPath, -1, -1);
                if (bitmap == null) return null;
                bitmap = ImageUtil.INS.reSizeBitmap(bitmap, scale);
                if (!ImageUtil.INS.saveBitmapToFile(bitmap, destPath, 80, hasAlphaChannel ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG)) return null;
            } else {
                File newFile = new File(destPath);
                File dir = newFile.getParentFile();
                if (dir != null) {
                    if (!dir.exists()) dir.mkdirs();
                }
                try {
                    StreamUtils.copyFile(new File(fromPath), newFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return destPath;
    }

    //按指定的size解码并保存图片
    public static String copyPhotoBySize(String path, int width, int height) {
        // Decodes at the given size and saves at quality 90, but the name ignores the size, so an
        // earlier file for this hash, even one from copyPhoto, is returned as is.
        String md5 = Md5Util.fileMd5(path);
        if(TextUtils.isEmpty(md5)) return null;
        boolean hasAlphaChannel = path.toLowerCase().endsWith(".png");
        String destPath = AppConfig.rootDir + "photos/" + AppConfig.userImageDir + "/" + md5 + (hasAlphaChannel ? ".png" : ".jpg");
        if (!new File(destPath).exists()) {
            Bitmap bitmap = ImageUtil.INS.decodeFileAndRotate(path, width, height);
            if (bitmap == null) return null;
            if (!ImageUtil.INS.saveBitmapToFile(bitmap, destPath, 90, hasAlphaChannel ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG)) return null;
        }
        return destPath;
    }

    public static String copyPhotoByMinSize(String path, int minSize) {
        String md5 = Md5Util.fileMd5(path);
        boolean hasAlphaChannel = path.toLowerCase().endsWith(".png");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        int min = Math.min(width, height);

        // An image whose shorter side is already below minSize comes back as its own source path.
        if (min < minSize) return path;

        // The rounded shorter-side ratio becomes inSampleSize. E.g. 4000x3000 with minSize 1000:
        // ratios 3.0 and 4.0, sample 3 (the decoder may use a lower power of two), name suffix
        // _1333_1000.
        int scale = Math.round(Math.min(height * 1.0f / minSize, width * 1.0f / minSize));

        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        String destPath = AppConfig.rootDir + "photos/" + AppConfig.userImageDir + "/" + md5 + "_" + (int)(width * 1.0f / scale)
                + "_" + (int)(height * 1.0f / scale) + (hasAlphaChannel ? ".png" : ".jpg");
        if (new File(destPath).exists()) return destPath;
        ImageUtil.INS.saveBitmapToFile(bitmap, destPath, 90, hasAlphaChannel ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
        return destPath;
    }

    public static String cropBitmapBySizeCenterCrop(String path, int width, int height) {
        String md5 = Md5Util.fileMd5(path);
        if(TextUtils.isEmpty(md5)) return null;
        boolean hasAlphaChannel = path.toLowerCase().endsWith(".png");
        // Each target size gets its own file inside a folder named by the hash.
        String destPath = AppConfig.rootDir + "photos/" + AppConfig.userImageDir + "/" + md5 + "/" + width + "_" + height + (hasAlphaChannel ? ".png" : ".jpg");
        if (!new File(destPath).exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) return path;
            int inW = bitmap.getWidth();
            int inH = bitmap.getHeight();
            // The image is rescaled whenever its size differs, and the max ratio brings both sides
            // to at least the target. For example, 400x800 into 500x500 gives scale 1.25 and
            // 500x1000.
            if (inW != width || inH != height) {
                float scale = Math.max(width * 1.0f / inW, height * 1.0f / inH);
                bitmap = ImageUtil.INS.reSizeBitmap(bitmap, scale);
                inW = bitmap.getWidth();
                inH = bitmap.getHeight();
            }
            // True whenever either side exceeds the target; the excess is split evenly, so
            // 500x1000 into 500x500 gives cutX 0 and cutY 250.
            if ((inW > width && inH <= height) || (inW <= width && inH > height) || (inW > width && inH > height)) {
                int cutX = (inW - width) / 2;
                int cutY = (inH - height) / 2;
                bitmap = Bitmap.createBitmap(bitmap, cutX, cutY, width, height);
            }
            ImageUtil.INS.saveBitmapToFile(bitmap, destPath, 90, hasAlphaChannel ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
        }
        return destPath;
    }

    /**
     * Work unit keyed by the source path: once past the empty-path and cancel checks, run converts
     * the photo, caches any result under that path, and removes its own entry from the
     * pending-runnable map even when conversion fails.
     */
    public static class PhotoLoadTask implements Runnable {

        public PhotoLoadTask(String path) {
            this.path = path;
        }

        public PhotoLoadTask(String path, StudioPhoto studioPhoto) {
            this.path = path;
            this.studioPhoto = studioPhoto;
        }

        private StudioPhoto studioPhoto;

        private String path;

        /**
         * Read once before work starts; cancelling during handleNewPhoto does not stop it or the
         * cache write.
         */
        private boolean cancelled = false;

        @Override
        public void run() {
            Thread.currentThread().setPriority(3);

            if(TextUtils.isEmpty(path)) return;
            if(isCancelled()) return;
            Photo newPhoto = null;
            try {
                // Any exception leaves newPhoto null, so nothing is cached.
                newPhoto = SlidePhotoHandler.INS.handleNewPhoto(path);
            } catch (Exception e) {
            }

            if(newPhoto != null) {
                if (studioPhoto != null) {
                    newPhoto.setStudioPhotoRef(studioPhoto);
                }
                SlideResTempCache.INS.getNewPhotos().put(path, newPhoto);
            }
            SlideResTempCache.INS.getNewPhotoRunnables().remove(path);

        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            this.cancelled = true;
        }
    }
}
