/*
 * Holds slide helpers: clearAllCache empties the slide resource temp cache and the image loader
 * memory cache, and getRandomPhotoEffectList assigns a photo effect to each album slot. For each
 * slot that method draws a number from 0 to 99 and finds the EffectConfig whose [min, max) range
 * holds it. It then picks that effect's parameter in round-robin order, with a separate counter
 * per effect kind. clearRandomEffectsForColorful removes photo effects from colorful templates
 * only.
 */
package cn.galvivo.ui.handler;

import cn.galvivo.bean.config.EffectConfig;
import cn.galvivo.bean.config.PhotoEffectConfig;
import cn.galvivo.bean.config.TemplateBase;
import cn.galvivo.bean.config.TemplateColorful;
import cn.galvivo.cache.SlideResTempCache;
import cn.galvivo.util.helper.AsynImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Slide缓存管理
 */
public enum SlideCacheHandler {
    INS;

    public void clearAllCache(){
        SlideResTempCache.INS.clearAllCache();
        AsynImageLoader.INS.clearAndCancelMemCache();
    }

    public List<PhotoEffectConfig> getRandomPhotoEffectList(List<EffectConfig> effectList) {
        if (effectList == null || effectList.size() <= 0) {
            // Returns null, not an empty list, when no configs are given, so callers must check.
            return null;
        }

        List<PhotoEffectConfig> list = new ArrayList<>();
        // Seeded from the current time, so the drawn sequence depends on when the call happens.
        Random random = new Random(System.currentTimeMillis());

        int index = 0;
        int zoomIndex = 0;
        int fastZoomIndex = 0;
        int rotateIndex = 0;

        // Builds one entry per photo the album allows, as given by getAlbumPhotoCount, not one per
        // config.
        for (int i = 0; i < SlidePrivilegeHandler.INS.getAlbumPhotoCount(); i++) {
            PhotoEffectConfig photoEffectConfig = new PhotoEffectConfig();
            // Used when rand falls in no configured range: zoom with zoomOut.
            photoEffectConfig.setEffectId(PhotoEffectConfig.PhotoEffectID.zoom);
            photoEffectConfig.setEffectParam(PhotoEffectConfig.PhotoEffectParamZoom.zoomOut);

            int rand = random.nextInt(100);

            for (EffectConfig effectConfig : effectList) {
                // The first config whose half-open range contains rand wins, and the loop breaks.
                // Example: with ranges [0,50) and [50,100), rand 50 selects the second.
                if (rand >= effectConfig.getMin() && rand < effectConfig.getMax()) {
                    // valueOf throws IllegalArgumentException if the config id names no
                    // PhotoEffectID constant.
                    PhotoEffectConfig.PhotoEffectID effID = PhotoEffectConfig.PhotoEffectID.valueOf(effectConfig.getId());
                    Enum<?>[] param = null;
                    // 本次使用的参数下标，取各效果递增前的值
                    int paramIndex = 0;
                    photoEffectConfig.setEffectId(effID);
                    switch (effID) {
                        case move:
                            param = PhotoEffectConfig.PhotoEffectMoveParam.values();
                            // Uses the counter value from before the increment and wraps the
                            // counter to 0 at the end. Example: with three move params, successive
                            // move slots get params 0, 1, 2, 0.
                            paramIndex = index;
                            index++;
                            if (index >= param.length) {
                                index = 0;
                            }
                            break;
                        case zoom:
                            param = PhotoEffectConfig.PhotoEffectParamZoom.values();
                            paramIndex = zoomIndex;
                            zoomIndex++;
                            if (zoomIndex >= param.length) {
                                zoomIndex = 0;
                            }
                            break;
                        case fastzoom:
                            param = PhotoEffectConfig.PhotoEffectParamFastZoom.values();
                            paramIndex = fastZoomIndex;
                            fastZoomIndex++;
                            if (fastZoomIndex >= param.length) {
                                fastZoomIndex = 0;
                            }
                            break;
                        case rotate:
                            param = PhotoEffectConfig.PhotoEffectParamRotate.values();
                            paramIndex = rotateIndex;
                            rotateIndex++;
                            if (rotateIndex >= param.length) {
                                rotateIndex = 0;
                            }
                            break;
                        // Other effect ids keep the default zoomOut param, now paired with the new
                        // id.
                        default:
                            break;
                    }
                    if (param != null && param.length > 0) {
                        photoEffectConfig.setEffectParam((PhotoEffectConfig.PhotoEffectParam) param[paramIndex]);
                    }
                    break;
                }
            }
            list.add(photoEffectConfig);
        }
        return list;
    }

    public void clearRandomEffectsForColorful(List<? extends TemplateBase> list){
        if (list == null || list.size() <= 0)
            return;
        for(TemplateBase templateBase : list) {
            if(null == templateBase || !(templateBase instanceof TemplateColorful))
                continue;
            ((TemplateColorful)templateBase).setPhotoEffects(null);
        }
    }
}
