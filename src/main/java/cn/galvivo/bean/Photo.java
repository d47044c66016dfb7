/*
 * Holds one slide photo's editing state: source path, name, crop square path, crop geometry, face
 * region, rotation, subtitle and a studio reference. Because the class is Serializable, it keeps
 * Android geometry values as SerObjects wrappers. Each Matrix, Rect or RectF setter wraps its
 * argument, each getter unwraps it, and null passes straight through both. getStdSquareMatrix
 * reads origSize, so origSize must be set whenever the matrix is.
 */
package cn.galvivo.bean;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import cn.galvivo.server.bean.film.StudioPhoto;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.util.SerObjects;

import java.io.Serializable;

public class Photo implements Serializable, Cloneable {
    private static final long serialVersionUID = 9062483606839965482L;
    /**
     * Static final, so the cache directory is fixed once Photo is initialized and later changes to
     * the handler's field are not seen here.
     */
    public static final String dir = SlidePhotoHandler.photoCachePath;

    private PositionCrop positionCrop;

    private String name;

    private String origPath;

    /**
     * Defaults to false and is read and written through isRefercnce and setRefercnce.
     */
    private boolean refercnce = false;

    private String cropedSquarePath;

    private SerObjects.SerMatrix stdSquareMatrix;

    private SerObjects.SerRect cropedSquareSize;
    private SerObjects.SerRect origSize;

    private StudioPhoto studioPhotoRef;

    private Subtitle subtitle;

    private int rotate;
    /**
     * Public and without accessors, unlike the other geometry fields, so callers read and replace
     * the wrapper directly.
     */
    public SerObjects.SerRect cropSize;

    private SerObjects.SerRectF faceRectRatio;

    public PositionCrop getPositionCrop() {
        return positionCrop;
    }

    public void setPositionCrop(PositionCrop positionCrop) {
        this.positionCrop = positionCrop;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getOrigPath() {
        return origPath;
    }

    public void setOrigPath(String origPath) {
        this.origPath = origPath;
    }

    public boolean isRefercnce() {
        return refercnce;
    }

    public void setRefercnce(boolean refercnce) {
        this.refercnce = refercnce;
    }

    public String getCropedSquarePath() {
        return cropedSquarePath;
    }

    public void setCropedSquarePath(String cropedSquarePath) {
        this.cropedSquarePath = cropedSquarePath;
    }

    public Matrix getStdSquareMatrix() {
        if (stdSquareMatrix == null) {
            return null;
        } else {
            // Works on a copy, so the doubling below never changes the stored matrix and repeated
            // calls don't compound it.
            Matrix matrix = new Matrix(this.stdSquareMatrix.getMatrix());
            float[] values = new float[9];
            // values[0] is the x scale entry, and it is applied to both the width and the height
            // of origSize. Example: origSize 800 by 1200 at scale 1.0 gives 800 < 960, so the
            // returned scale becomes 2.0; 1000 by 1200 at 1.0 comes back unchanged.
            matrix.getValues(values);
            // Scaled image smaller than 960 in either side: double the scale
            if (origSize.getRect().width() * values[0] < 960 || origSize.getRect().height() * values[0] < 960) {
                matrix.postScale(2, 2);
            }
            return matrix;
        }
    }

    public void setStdSquareMatrix(Matrix stdSquareMatrix) {
        if (stdSquareMatrix == null) {
            this.stdSquareMatrix = null;
        } else {
            this.stdSquareMatrix = new SerObjects.SerMatrix(stdSquareMatrix);
        }
    }

    public Rect getCropedSquareSize() {
        if (cropedSquareSize == null) {
            return null;
        }
        return cropedSquareSize.getRect();
    }

    public void setCropedSquareSize(Rect cropedSquareSize) {
        if (cropedSquareSize == null) {
            this.cropedSquareSize = null;
        } else {
            this.cropedSquareSize = new SerObjects.SerRect(cropedSquareSize);
        }
    }

    public Rect getOrigSize() {
        if (origSize == null)
            return null;
        return origSize.getRect();
    }

    public void setOrigSize(Rect origSize) {
        if (origSize == null) {
            this.origSize = null;
        } else {
            this.origSize = new SerObjects.SerRect(origSize);
        }
    }


    /**
     * Example: name "p1" gives dir followed by "p1_crop_square.png". No separator is inserted, so
     * the join depends on how dir itself ends.
     */
    public Photo(String origPath, String name) {
        this.origPath = origPath;
        this.name = name;
        cropedSquarePath = dir + name + "_crop_square.png";
    }

    /**
     * Leaves every field at its default, so cropedSquarePath stays null until it is set.
     */
    public Photo() {

    }

    @Override
    public Photo clone() throws CloneNotSupportedException {
        // super.clone copies field references, so subtitle, studioPhotoRef, the SerObjects
        // wrappers and the public cropSize are shared with the original; only PositionCrop is
        // replaced by its own clone.
        Photo photo = (Photo) super.clone();
        if (this.getPositionCrop() != null) {
            photo.setPositionCrop(this.getPositionCrop().clone());
        }
        return photo;
    }

    public StudioPhoto getStudioPhotoRef() {
        return studioPhotoRef;
    }

    public void setStudioPhotoRef(StudioPhoto studioPhotoRef) {
        this.studioPhotoRef = studioPhotoRef;
    }

    public RectF getFaceRectRatio() {
        if (faceRectRatio == null) {
            return null;
        } else {
            return faceRectRatio.getRectF();
        }
    }

    public void setFaceRectRatio(RectF faceRect) {
        if (faceRect == null) {
            this.faceRectRatio = null;
        } else {
            this.faceRectRatio = new SerObjects.SerRectF(faceRect);
        }
    }

    public Subtitle getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(Subtitle subtitle) {
        this.subtitle = subtitle;
    }

    public int getRotate() {
        return rotate;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    /**
     * Declared apart from the other fields but serialized with them, since it is not transient.
     */
    private String checkPath;

    public String getCheckPath() {
        return checkPath;
    }

    public void setCheckPath(String checkPath) {
        this.checkPath = checkPath;
    }
}
