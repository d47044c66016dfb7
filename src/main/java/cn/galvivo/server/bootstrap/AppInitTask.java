/*
 * Runs the app's startup work in two timed phases, each logged through DebugLog. The local phase
 * clears the gles/photo scratch folder, unpacks the bundled asset zips under AppConfig.rootDir and
 * fetches any missing fonts. The network phase registers the device, uploads prompt settings only
 * if registration succeeded, and then refreshes configuration and resources.
 * MyApplication.sInitFlag is set to 0 at the start and to 1 once the local phase returns, so other
 * code can tell when unpacked resources are ready. prepareResources is public and static, so it
 * can also be called on its own.
 */
package cn.galvivo.server.bootstrap;

import cn.galvivo.application.MyApplication;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.Settings;
import cn.galvivo.modules.main.presenter.FileDownloader;
import cn.galvivo.net.ServerApi;
import cn.galvivo.server.SerializeUtil;
import cn.galvivo.server.handler.ConfigHandler;
import cn.galvivo.server.handler.film.ExpressResourceSync;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.GzipUtils;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.event.Analytics;

import com.google.gson.Gson;

import java.io.File;

public class AppInitTask implements Runnable {
    @Override
    public void run() {
        // Reset first. The flag goes back to 1 only after unpackResources returns, even if the
        // photo cleanup below threw.
        MyApplication.sInitFlag = 0;
        long time = System.currentTimeMillis();
        try {
            // getExternalFilesDir returns null when external storage is unavailable; the cleanup
            // is then skipped.
            File glesDir = MyApplication.getContext().getExternalFilesDir("gles");
            if (glesDir != null) {
                String sd = glesDir.getPath() + "/photo";
                File photoDir = new File(sd);
                if (photoDir.exists()) {
                    if (photoDir.isDirectory()) {
                        // Only direct children are deleted. File.delete does nothing to a
                        // non-empty subfolder, so in that case the folder itself also stays.
                        String[] children = photoDir.list();
                        if (children != null) {
                            for (int i = 0; i < children.length; i++) {
                                new File(photoDir, children[i]).delete();
                            }
                        }
                    }
                    photoDir.delete();
                }
            }
        } catch (Exception ex) {
            // A failed cleanup is only printed; startup carries on with unpacking.
            ex.printStackTrace();
        }
        unpackResources();
        MyApplication.sInitFlag = 1;
        DebugLog.print("-----------------------------------------------------unzip cost: " +
                        (System.currentTimeMillis() - time) + "ms"
        );


        /**
         * 以下为准备时间,依赖网络
         */
        time = System.currentTimeMillis();
        // registerDevice returns false without trying when offline, so the settings upload below
        // is skipped in that case.
        boolean success = registerDevice();
        DebugLog.print("-----------------------------------------------------register cost: " +
                        (System.currentTimeMillis() - time) + "ms"
        );
        if (success) {
            time = System.currentTimeMillis();
            if (ServerApi.uploadPromptSettings()) {
                DebugLog.print("-----------------------------------------------------initData cost: " +
                                (System.currentTimeMillis() - time) + "ms"
                );
            } else {
                DebugLog.print("-----------------------------------------------------initData error, cost: " +
                                (System.currentTimeMillis() - time) + "ms"
                );
            }
        }

        time = System.currentTimeMillis();
        // Runs whatever the registration result was; configAfterNetwork checks the network again
        // itself.
        configAfterNetwork();
        DebugLog.print("-----------------------------------------------------configAny cost: " +
                        (System.currentTimeMillis() - time) + "ms"
        );
    }

    /**
     * Settings are left untouched when offline. When online, Analytics.onAppBackground fires
     * before the register call, and setPromptShown stores whether registration succeeded.
     */
    private boolean registerDevice() {
        boolean success = false;
        if (NetworkUtils.isNetworkAvailable()) {
            Analytics.onAppBackground();
            if (ServerApi.registerDevice()) {
                success = true;
            }
            Settings.getInstance().setPromptShown(success);
        }
        return success;
    }
    private void unpackResources() {
        // If any of the three cache flags is set, every bundled zip is extracted again. Otherwise
        // the local folder is restored only when missing, and the serialized caches are read
        // instead.
        if (ApplicationCache.pushEnabled || ApplicationCache.updateNeeded || ApplicationCache.networkAvailable) {
            FileUtil.INS.mkDir(AppConfig.rootDir);
            String vtsPath = AppConfig.rootDir + "video_text_style.zip";
            FileUtil.copyAssetsToSdcard(MyApplication.getContext(), "video_text_style.zip", vtsPath);
            // The text-style zip is deleted only when both it and inner.zip unpacked; the
            // inner.zip copy is kept on disk here.
            boolean vtsSuccess = FileUtil.INS.unpackZipToCurrentDir(vtsPath);

            unpackLocalZip();
            FileUtil.copyAssetsToSdcard(MyApplication.getContext(), "inner.zip", AppConfig.rootDir + "inner.zip");
            boolean success = FileUtil.INS.unpackZipToCurrentDir(AppConfig.rootDir + "inner.zip");
            // The list of entry paths inside inner.zip is stored as JSON under the preference key
            // "inner".
            String innerArr = new Gson().toJson(FileUtil.INS.getZipFilePath(AppConfig.rootDir + "inner.zip"));
            MyPreference.INSTANCE.setAttributeString("inner", innerArr);
            if (vtsSuccess && success) {
                new File(vtsPath).delete();
                // Config and resource sync run with false here, only after a good unpack;
                // configAfterNetwork repeats them with true once online.
                ConfigHandler.INSTANCE.configAny(false);
                ExpressResourceSync.getInstance().sync(false);
            }
        } else {
            File fdir = new File(AppConfig.rootDir + "local");
            String fontPath = AppConfig.rootDir + "local" + File.separator + "MFYanSong-Regular.ttf";
            File fontFile = new File(fontPath);
            // The font file serves as a marker for a complete local unpack: if it or the folder is
            // missing, local.zip is extracted again.
            if (!fdir.exists() || !fontFile.exists()) {
                unpackLocalZip();
            }
            SerializeUtil.readThemes("serializableCache.txt");
            SerializeUtil.readDramas("serializeData.txt");
        }
        // Runs in both branches, so missing fonts and the logo are fetched on every start.
        prepareResources();
    }

    private void unpackLocalZip() {
        FileUtil.copyAssetsToSdcard(MyApplication.getContext(), "local.zip", AppConfig.rootDir + "local.zip");
        // The copied zip is deleted only on a successful unpack; on failure it is left in rootDir.
        if (FileUtil.INS.unpackZipToCurrentDir(AppConfig.rootDir + "local.zip")) {
            new File(AppConfig.rootDir + "local.zip").delete();
        }
    }

    private void configAfterNetwork() {
        if (NetworkUtils.isNetworkAvailable()) {
            ConfigHandler.INSTANCE.configAny(true);
            ExpressResourceSync.getInstance().sync(true);
        }
    }


    /**
     * For each of four fonts, it checks whether the plain .ttf exists under rootDir. If not, it
     * downloads the .gz from the matching path under getUserRootDir to target path + ".gz" and
     * gunzips it. For example, a missing rootDir + "resources/express_font/fzhejt.ttf" is fetched
     * as fzhejt.ttf.gz. That font is then copied into rootDir + "inner/resources/express_font/" if
     * no copy is there yet.
     */
    public static void prepareResources() {
        //下载字体并拷贝文件到SD卡相应目录
        String fans = AppConfig.getUserRootDir() + "resources/express_font/fzhejt.ttf.gz";
        String fans1 = AppConfig.getUserRootDir() + "resources/express_font/ygyt.ttf.gz";
        String font = AppConfig.getUserRootDir() + "local/hwxk.ttf.gz";
        String font2 = AppConfig.getUserRootDir() + "local/yyt.ttf.gz";

        String localfans = AppConfig.rootDir + "resources/express_font/fzhejt.ttf";
        String localfans1 = AppConfig.rootDir + "resources/express_font/ygyt.ttf";
        String localFont = AppConfig.rootDir + "local/hwxk.ttf";
        String local_font2 = AppConfig.rootDir + "local/yyt.ttf";

        if(!new File(localFont).exists()) {
            String localgz = localFont + ".gz";
            if (FileDownloader.download(font, new File(localgz), 1)) {
                if (GzipUtils.unzipGzipFile(new File(localgz))) {
                    String directFont = AppConfig.rootDir + "local/hwxk.ttf";
                    if (!new File(directFont).exists()) {
                        FileUtil.INS.copyFile(localFont, directFont, true);
                    }
                }
            }
        } else {
            String directFont = AppConfig.rootDir + "local/hwxk.ttf";
            if (!new File(directFont).exists()) {
                FileUtil.INS.copyFile(localFont, directFont, true);
            }
        }

        if (!new File(localfans).exists()){
            String localfansgz = localfans + ".gz";
            if (FileDownloader.download(fans, new File(localfansgz), 1)) {
                if (GzipUtils.unzipGzipFile(new File(localfansgz))) {
                    String directfans = AppConfig.rootDir + "inner/resources/express_font/fzhejt.ttf";
                    if (!new File(directfans).exists()) {
                        FileUtil.INS.copyFile(localfans,directfans,true);
                    }
                }
            }
        } else {
            String directfans = AppConfig.rootDir + "inner/resources/express_font/fzhejt.ttf";
            if (!new File(directfans).exists()) {
                FileUtil.INS.copyFile(localfans,directfans,true);
            }
        }

        // The last two fonts are only downloaded and gunzipped; the unzip result is ignored and no
        // second copy is made.
        if (!new File(localfans1).exists()){
            String localfansgz = localfans1 + ".gz";
            if (FileDownloader.download(fans1, new File(localfansgz), 1)) {
                GzipUtils.unzipGzipFile(new File(localfansgz));
            }
        }

        if (!new File(local_font2).exists()){
            String localFont2gz = local_font2 + ".gz";
            if (FileDownloader.download(font2, new File(localFont2gz), 1)) {
                GzipUtils.unzipGzipFile(new File(localFont2gz));
            }
        }

        String logoPath = AppConfig.rootDir + "inner/logo.jpg";
        File logoFile = new File(logoPath);

        // Copied from assets only when absent, so an existing logo is never overwritten.
        if (!logoFile.exists()) {
            FileUtil.copyAssetsToSdcard(MyApplication.getContext(), "logo.jpg", logoFile.getAbsolutePath());
        }
    }


}
