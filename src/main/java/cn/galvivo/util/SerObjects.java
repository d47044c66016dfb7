/*
 * Wraps Android's Matrix, Rect and RectF, which are not Serializable, in Serializable holders that
 * write their numbers by hand. Each holder defines a private writeObject and readObject, which
 * Java serialization calls in place of the default field handling. Because of that the wrapped
 * object itself is never written, and reading builds a new instance from the stored numbers.
 */
package cn.galvivo.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 序列化一些不能序列化的object
 */
public class SerObjects {

    public static class SerMatrix implements Serializable {
        /**
         * Changing any of these serialVersionUID values makes previously written streams fail to
         * deserialize with InvalidClassException.
         */
        private static final long serialVersionUID = -3006754024429736722L;
        private Matrix mMatrix;

        public SerMatrix(Matrix matrix) {
            mMatrix = matrix;
        }

        /**
         * 获取{@link Matrix}
         * 
         * @return {@link Matrix}
         */
        public Matrix getMatrix() {
            return mMatrix;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            // A Matrix is exactly nine floats. getValues fills them and the array is written as
            // one object, so readObject must read it back as one object and cast it.
            float[] mValues = new float[9];
            mMatrix.getValues(mValues);
            out.writeObject(mValues);
        }

        private void readObject(ObjectInputStream in) throws IOException,
                ClassNotFoundException {
            float[] mValues = (float[]) in.readObject();
            mMatrix = new Matrix();
            mMatrix.setValues(mValues);
        }
    }

    public static class SerRect implements Serializable {
        private static final long serialVersionUID = -6740963486920815381L;
        private Rect mRect;

        public SerRect(Rect rect) {
            mRect = rect;
        }

        /**
         * 获取{@link Rect}
         * 
         * @return {@link Rect}
         */
        public Rect getRect() {
            return mRect;
        }

        /**
         * Wrapping a null Rect makes this throw NullPointerException when the holder is
         * serialized; SerMatrix and SerRectF behave the same way.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeInt(mRect.left);
            out.writeInt(mRect.top);
            out.writeInt(mRect.right);
            out.writeInt(mRect.bottom);
        }

        private void readObject(ObjectInputStream in) throws IOException {
            // Java evaluates constructor arguments left to right, so the four reads take left,
            // top, right and bottom in the order they were written.
            mRect = new Rect(in.readInt(), in.readInt(), in.readInt(),
                    in.readInt());
        }
    }

    public static class SerRectF implements Serializable {
        private static final long serialVersionUID = -6790963486920815383L;
        private RectF mRect;

        public SerRectF(RectF rect) {
            mRect = rect;
        }

        /**
         * 获取{@link RectF}
         * 
         * @return {@link RectF}
         */
        public RectF getRectF() {
            return mRect;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeFloat(mRect.left);
            out.writeFloat(mRect.top);
            out.writeFloat(mRect.right);
            out.writeFloat(mRect.bottom);
        }

        private void readObject(ObjectInputStream in) throws IOException {
            // The floats are read back in the same left, top, right, bottom order as written.
            mRect = new RectF(in.readFloat(), in.readFloat(), in.readFloat(),
                    in.readFloat());
        }
    }
}
