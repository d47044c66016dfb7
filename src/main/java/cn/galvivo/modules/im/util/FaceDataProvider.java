package cn.galvivo.modules.im.util;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.im.model.bean.Face;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The animated stickers of the chat: each gif in the app's local/face/ folder (unpacked with the
 * bundled resources), with the png of the same name as its cover.
 */
public class FaceDataProvider {

    private static final String FACE_DIR = "local/face/";

    public static List<Face> getFaces() {
        List<Face> faces = new ArrayList<>();
        String[] names = new File(AppConfig.rootDir + FACE_DIR).list();
        if (names == null) {
            return faces;
        }
        Arrays.sort(names);
        for (String name : names) {
            if (!name.endsWith(".gif")) {
                continue;
            }
            String base = name.substring(0, name.length() - ".gif".length());
            Face face = new Face();
            face.setName(base);
            face.setPath(FACE_DIR + name);
            face.setCoverPath(new File(AppConfig.rootDir + FACE_DIR + base + ".png").exists()
                    ? FACE_DIR + base + ".png" : FACE_DIR + name);
            faces.add(face);
        }
        return faces;
    }
}
