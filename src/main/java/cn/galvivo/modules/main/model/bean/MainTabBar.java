/*
 * Processes a main tab bar config on a background thread. The config is saved to Settings only
 * when all of its icons report success and the current time falls inside its window.
 * dealMainTabBar parses the JSON and requires exactly five tabs. For every tab except index 2 it
 * downloads a normal image and a selected image, counts the successful downloads, and compares the
 * count with 8. A static dealing flag makes calls return at once while it is set.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.Settings;
import cn.galvivo.modules.av.media.GiftDownloader;
import cn.galvivo.net.retrofit.JsonUtils;

import java.util.List;

import org.json.JSONObject;

public class MainTabBar implements BaseBean {


    /**
     * Inclusive bounds of the display window, compared with System.currentTimeMillis, so they are
     * read as epoch milliseconds.
     */
    public long min_ts;
    public long max_ts;
    public List<MainTabBarItem> tabbars;


    /**
     * Reset to 0 right after parsing; each download callback that reports ok adds one, and the
     * save check reads it.
     */
    public int downloadSuccessCount;

    /**
     * Static, so it is shared by every call; while true, dealMainTabBar returns without starting a
     * thread.
     */
    public static boolean dealing = false;

    public static void dealMainTabBar(final JSONObject main_tabbar) {
        if (dealing) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set inside the worker thread, after start has been called, not before it.
                dealing = true;
                //解析
                final MainTabBar mainTabBar = JsonUtils.fromJsonObject(main_tabbar, MainTabBar.class);
                mainTabBar.downloadSuccessCount = 0;

                //正确返回 为5个
                if (mainTabBar.tabbars == null || mainTabBar.tabbars.size() != 5) {
                    return;
                }
                for (int i = 0; i < mainTabBar.tabbars.size(); i++) {
                    // Index 2, the middle of five tabs, gets no images: four tabs times two images
                    // each gives the 8 required below.
                    if (i != 2) {
                        final MainTabBarItem item = mainTabBar.tabbars.get(i);
                        // Local names come from the tab index; for example, tab 3 maps to tab3.png
                        // and tab3selected.png after AppConfig.mainTabDir. The path is set on the
                        // item, so a saved bar points at these files.
                        item.image_local_path = AppConfig.mainTabDir + "tab" + i + ".png";
                        // Each download is given the remote url, the local path and the expected
                        // md5.
                        GiftDownloader.downloadFile(item.image, item.image_local_path, item.image_md5, new GiftDownloader.DownloadListener2() {
                            @Override
                            public void downloadStatus(boolean ok) {
                                if (ok) {
                                    mainTabBar.downloadSuccessCount++;
                                }
                            }
                        });
                        item.image_selected_local_path = AppConfig.mainTabDir + "tab" + i + "selected.png";
                        GiftDownloader.downloadFile(item.selected_image, item.image_selected_local_path, item.selected_image_md5, new GiftDownloader.DownloadListener2() {
                            @Override
                            public void downloadStatus(boolean ok) {
                                if (ok) {
                                    mainTabBar.downloadSuccessCount++;
                                }
                            }
                        });
                    }
                }

                //判断时间
                long cur_ts = System.currentTimeMillis();
                // The count includes only callbacks that have already reported ok when this line
                // runs. For example, 8 successes with min_ts <= now <= max_ts saves the bar, while
                // 7 successes or a time outside the window leaves Settings unchanged.
                if (mainTabBar.downloadSuccessCount == 8 && cur_ts >= mainTabBar.min_ts && cur_ts <= mainTabBar.max_ts) {
                    //图标全部准备好了并且在时间范围内，所以最后保存值
                    Settings.getInstance().mainTabBar = mainTabBar;

                }
                // Cleared when the run reaches this point, so a later call can start a new run.
                dealing = false;
            }
        }).start();
    }


    /**
     * One tab's remote images, md5s and color; dealMainTabBar overwrites the two local path fields
     * with index-based file paths.
     */
    public static class MainTabBarItem {
        public String image;
        public String selected_image;
        public String image_md5;
        public String selected_image_md5;
        public String color; //RGB颜色值，选中的字体颜色和图标颜色
        //自定义
        public String image_local_path;
        public String image_selected_local_path;
    }
}
