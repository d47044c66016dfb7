package com.galmelix.zhang.gles20.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads shader sources and filter lookup pictures from the app's assets.
 */
public class ShaderLoader {

    /**
     * The asset's text, or null when it can't be read.
     */
    public static String loadShaderSource(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.log("shader not found: " + assetPath);
            return null;
        }
    }

    /**
     * The decoded asset picture, or null when it can't be read.
     */
    public static Bitmap loadAssetBitmap(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Logger.log("bitmap not found: " + assetPath);
            return null;
        }
    }
}
