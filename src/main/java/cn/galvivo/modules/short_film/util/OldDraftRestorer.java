/*
 * Turns a legacy slide-film draft into the newer short-film JSON draft and opens it in the editor.
 * restoreOldDraft waits for default resources, shows a dialog and runs the conversion on a
 * background thread: it loads the serialized old cache, builds a ShortFilmCache, saves it as JSON
 * and rewrites the Draft row to point at it. Back on the main thread it either launches
 * ShortFilmEditMainActivity with the new type and code or shows a failure toast.
 * buildShortFilmCache first sends one descriptor per old scenario to the server and gets back the
 * matching new templates. It then downloads any templates that are missing, converts each scenario
 * by type, and appends a tail and the audio list. The network call blocks, so buildShortFilmCache
 * must run off the main thread.
 */
package cn.galvivo.modules.short_film.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.Photo;
import cn.galvivo.cache.SlideFilmCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.short_film.activity.ShortFilmEditMainActivity;
import cn.galvivo.modules.short_film.bean.AudioJSONBean;
import cn.galvivo.modules.short_film.bean.NewTemplateInfo;
import cn.galvivo.modules.short_film.bean.OldTemplateInfo;
import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmCache;
import cn.galvivo.modules.short_film.bean.ShortFilmJSONBean;
import cn.galvivo.modules.short_film.bean.TailJSONBean;
import cn.galvivo.modules.short_film.bean.TextJSONBean;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.BgVideo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.ConfInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.TransitionInfo;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.manager.ShortFilmJsonCache;
import cn.galvivo.modules.short_film.manager.ShortFilmTemplateManager;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.dao.DraftDao;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.renderer.Renderer;
import cn.galvivo.renderer.VideoReader;
import cn.galvivo.server.bean.film.Cut;
import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.bean.film.ResourceAudio;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.SelfBackground;
import cn.galvivo.server.bean.film.Transition;
import cn.galvivo.server.bean.film.UserInput;
import cn.galvivo.server.bean.film.parent.Conf;
import cn.galvivo.ui.handler.FilmCacheHelper;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageUtil;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.galmelix.zhang.gles20.utils.Md5Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class OldDraftRestorer {

    /**
     * Holds the server's template list for the drama being converted, indexed in step with that
     * drama's scenarios. Each buildShortFilmCache call reassigns it, so two conversions sharing
     * one instance at the same time would overwrite each other's list.
     */
    private List<NewTemplateInfo.NewScenarios> newScenarios;

    /**
     * 还原旧缓存草稿
     */
    public void restoreOldDraft(final Activity act, final Draft draft) {
        // 检查默认资源是否准备好
        ShortFilmJSONManager.INS.ensureDefaultExist(act, new ShortFilmJSONManager.ReadyCallback() {
            @Override
            public void onReady() {
                // The dialog opens before the task starts, and onPostExecute dismisses it whether
                // the conversion succeeded or failed.
                final LoadingDialog progressDialog = AppUtil.getProgressDialog(act, "正在读取旧版草稿,请耐心等待...");
                AppUtil.safeShow(progressDialog);
                Renderer.setup();

                // The background work makes a blocking network request, downloads templates and
                // decodes video frames. Running it on THREAD_POOL_EXECUTOR keeps it off the main
                // thread and out of AsyncTask's serial queue.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        // 读取旧草稿信息
                        SlideFilmCache cache = (SlideFilmCache) FilmCacheHelper.loadObject(DraftPathUtil.toAbsolutePath(draft.getSerPath()));
                        // An unreadable file or a cache with no drama ends as false, which shows
                        // the failure toast.
                        if (cache == null || cache.getDrama() == null) {
                            return false;
                        }

                        ShortFilmCache shortFilmCache = buildShortFilmCache(cache.getDrama());
                        if (shortFilmCache == null) {
                            return false;
                        } else {
                            // The string returned by the save becomes the draft's serPath, so the
                            // row now points at the new JSON draft instead of the old serialized
                            // file.
                            String json = ShortFilmDraftManager.getInstance().saveDraftByUuid(shortFilmCache);
                            draft.setSerPath(json);
                            draft.duration = cache.duration;
                            // 新版短片草稿类型
                            draft.setSlideType(4396);
                            // The slide code becomes the UUID generated in buildShortFilmCache,
                            // and the editor later receives it as the "id" extra.
                            draft.setSlideCode(shortFilmCache.shortFilmUUID);
                            draft.setUdid(AppConfig.userImageDir);
                            DraftDao.getInstance().createOrUpdate(draft);

                            try {
                                // 等待300ms，确保DB存储完成
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                // An interrupted wait is only printed, and the conversion still
                                // counts as successful.
                                e.printStackTrace();
                            }
                            return true;
                        }

                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        AppUtil.safeDismiss(progressDialog);
                        if (success) {
                            // 打开新版草稿编辑页
                            ShortFilmJSONManager.INS.ensureDefaultExist(act, new ShortFilmJSONManager.ReadyCallback() {
                                @Override
                                public void onReady() {
                                    Intent intent = new Intent(act, ShortFilmEditMainActivity.class);
                                    // Type and id come from the draft fields updated in the
                                    // background step, so the editor opens the converted draft
                                    // rather than the old one.
                                    intent.putExtra("type", draft.getSlideType());
                                    intent.putExtra("id", draft.getSlideCode());
                                    act.startActivity(intent);
                                }
                            });
                        } else {
                            com.blankj.utilcode.util.ToastUtils.showShort("草稿还原失败");
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Returns null only when the server request yields no template list. Otherwise it returns a
     * cache that always ends with a tail scenario and at least one audio, even when some scenarios
     * were dropped.
     */
    public ShortFilmCache buildShortFilmCache(Drama drama) {
        ShortFilmCache cache = new ShortFilmCache();
        cache.mShortFilmJSON = new ShortFilmJSONBean();
        cache.shortFilmUUID = AppUtil.getUUID();

        newScenarios = requestNewScenarios(drama);
        if (newScenarios == null) {
            return null;
        }

        cache.mShortFilmJSON.scenarios = new ArrayList<ScenariosJSONBean>();
        List<Scenario> scenariosList = drama.getScenarios();
        for (int i = 0; i < scenariosList.size(); i++) {
            Scenario origScenario = scenariosList.get(i);
            // Pairs each old scenario with the server entry at the same position. The response
            // must therefore have at least as many entries as the drama, in the same order.
            NewTemplateInfo.NewScenarios newScenario = newScenarios.get(i);
            ScenariosJSONBean bean;

            // 检查模板下载
            if (newScenario.template != null
                    && ShortFilmJsonCache.getInstance().getJsonValue(newScenario.template.config_path) == null) {
                // 不存在模板，下载
                TemplateDownloader downloader = new TemplateDownloader();
                // Fetches the template when its config is not yet in the JSON cache. This happens
                // before the builders below, which read that config file from disk through
                // applyTemplateConfs.
                downloader.prepareResources(newScenario.template.config_path, newScenario.template.config_etag);
            }
            if (newScenario.transition_template != null
                    && ShortFilmJsonCache.getInstance().getJsonValue(newScenario.transition_template.config_path) == null) {
                // 不存在模板，下载
                TemplateDownloader downloader = new TemplateDownloader();
                downloader.prepareResources(newScenario.transition_template.config_path, newScenario.transition_template.config_etag);
            }

            // Type 2 (the old tail, per scenarioTypeName) is skipped because a fresh tail is
            // appended after the loop. Unknown types add nothing, and a builder's null result is
            // dropped, so the new list can be shorter than the old one.
            switch (origScenario.getType()) {
                case 1:
                    bean = buildHeadScenario(origScenario, newScenario);
                    if (bean != null) {
                        cache.mShortFilmJSON.scenarios.add(bean);
                    }
                    break;
                case 2:
                    break;
                case 3:
                    bean = buildPhotoScenario(origScenario, newScenario);
                    if (bean != null) {
                        cache.mShortFilmJSON.scenarios.add(bean);
                    }
                    break;
                case 4:
                    bean = buildTextScenario(origScenario, newScenario);
                    if (bean != null) {
                        cache.mShortFilmJSON.scenarios.add(bean);
                    }
                    break;
                case 5:
                    bean = buildVideoScenario(origScenario, newScenario);
                    if (bean != null) {
                        cache.mShortFilmJSON.scenarios.add(bean);
                    }
                    break;
            }
        }

        // 构建结尾
        ScenariosJSONBean headScenario = findHeadScenario(cache);
        TailJSONBean tail = new TailJSONBean();
        if (headScenario != null) {
            ScenariosJSONBean.HeadJSONBean head = (ScenariosJSONBean.HeadJSONBean) headScenario.data;
            tail.star_zh = head.star_zh;
            tail.star_en = head.star_en;
            tail.author_zh = head.author_zh;
            tail.author_en = head.author_en;
            cache.hasFilmHead = true;
        } else {
            tail.star_zh = "示例";
            tail.star_en = "example";
            tail.author_zh = "示例";
            tail.author_en = "example";
            cache.hasFilmHead = false;

        }

        ScenariosJSONBean tailScenario = new ScenariosJSONBean<>();
        tailScenario.type = "tail";
        tailScenario.data = tail;
        String tailPath = ShortFilmJsonCache.getInstance().getPathByType("tail");
        // The tail's config comes from whatever path the JSON cache maps to the "tail" type.
        tailScenario.json_conf = ShortFilmJsonCache.getInstance().getJsonValue(tailPath);
        cache.mShortFilmJSON.scenarios.add(tailScenario);


        // 构建音频
        cache.mShortFilmJSON.audios = new ArrayList<AudioJSONBean>();
        List<ResourceAudio> userAudios = drama.getAudios();
        // Builds one AudioJSONBean per old audio, keeping their order.
        for (ResourceAudio userAudio : userAudios) {
            cache.mShortFilmJSON.audios.add(buildAudio(userAudio));
        }
        // With no user audio, the bundled default track is added and noUserAudio records that it
        // was not the user's choice.
        if (cache.mShortFilmJSON.audios.size() == 0) {
            // 不存在音频时，添加默认音频
            AudioJSONBean bean = new AudioJSONBean();
            bean.local = true;
            bean.start = 0;
            bean.end = -1;
            bean.path = AppConfig.rootDir + "local/default_audio.m4a"; // 默认配乐
            bean.etag = "";
            cache.mShortFilmJSON.audios.add(bean);
            cache.noUserAudio = true;
        } else {
            cache.noUserAudio = false;
        }

        // 检验有没有头
        boolean hasHead = false;
        // The head is detected here by the data's class rather than by the "header" type string,
        // and this result is the final hasFilmHead value.
        for (int i = 0; i < cache.mShortFilmJSON.scenarios.size(); i++) {
            ScenariosJSONBean scenario = cache.mShortFilmJSON.scenarios.get(i);
            if (scenario.data instanceof ScenariosJSONBean.HeadJSONBean) {
                hasHead = true;
                break;
            }
        }
        cache.hasFilmHead = hasHead;
        return cache;
    }

    /**
     * Returns the first scenario typed "header"; only buildHeadScenario sets that type.
     */
    private ScenariosJSONBean findHeadScenario(ShortFilmCache cache) {
        if (cache.mShortFilmJSON == null || cache.mShortFilmJSON.scenarios == null) {
            return null;
        }
        for (ScenariosJSONBean scenario : cache.mShortFilmJSON.scenarios) {
            if ("header".equals(scenario.type)) {
                return scenario;
            }
        }
        return null;
    }

    /**
     * Maps an old type-1 scenario to a "header" scenario whose preview image is the old conf's
     * logo.
     */
    private ScenariosJSONBean buildHeadScenario(Scenario orig, NewTemplateInfo.NewScenarios newScenario) {
        // 构建分镜信息
        ScenariosJSONBean scenario = new ScenariosJSONBean<>();
        scenario.type = "header";
        // The old float duration is cast to long before formatting, so any fractional part is
        // dropped.
        scenario.duration = TimeFormatter.formatDuration((long) orig.getDuration());
        ScenariosJSONBean.HeadJSONBean head = new ScenariosJSONBean.HeadJSONBean();
        scenario.data = head;

        // 从旧结构中读取信息
        UserInput userInput = orig.getUserInput();
        head.title = userInput.getHeadTitle();
        head.sub_title = userInput.getHeadSubTitle();
        // The old draft has a single author and a single star value, so each is copied into both
        // its Chinese and English fields.
        head.author_zh = head.author_en = userInput.getHeadAuthor();
        head.star_zh = head.star_en = userInput.getHeadStar();

        BgVideo bgVideo = buildBgVideo(userInput);
        if (bgVideo != null) {
            head.background_video = bgVideo;
        }

        String remoteLogoPath = orig.getConf().getLogoPath();
        String logoPath = DraftPathUtil.toAbsolutePath(remoteLogoPath);
        scenario.vista_path = logoPath;


        // The server's template is applied first. If it left json_conf or templateConf null, the
        // default head conf below replaces both, while any transition already applied is kept.
        applyTemplateConfs(scenario, newScenario);


        if (scenario.json_conf == null || scenario.templateConf == null) {
            ConfInfo headConf = ShortFilmTemplateManager.create().getHeadConf();
            scenario.json_conf = ShortFilmJsonUtil.readJsonValueFromFile(
                    DraftPathUtil.toAbsolutePath(headConf.path.replace(".gz", "")));
            scenario.templateConf = headConf;
        }
        return scenario;
    }

    /**
     * Maps an old type-3 scenario to a "photo" scenario holding the old photos, caption text and
     * optional background video.
     */
    private ScenariosJSONBean buildPhotoScenario(Scenario orig, NewTemplateInfo.NewScenarios newScenario) {
        // 构建分镜信息
        ScenariosJSONBean scenario = new ScenariosJSONBean<>();
        scenario.type = "photo";
        scenario.duration = TimeFormatter.formatDuration((long) orig.getDuration());
        PhotoJSONBean photoBean = new PhotoJSONBean();
        scenario.data = photoBean;

        // 读取旧结构信息
        UserInput userInput = orig.getUserInput();

        BgVideo bgVideo = buildBgVideo(userInput);
        if (bgVideo != null) {
            photoBean.background_video = bgVideo;
        }

        photoBean.photos = new ArrayList<PhotoJSONBean.Photo>();
        for (Photo origPhoto : userInput.getPhotos()) {
            String path = origPhoto.getCheckPath();
            // Photos with an empty check path are skipped, so they neither appear in the list nor
            // become the preview.
            if (CollectionUtil.isEmpty(path)) {
                continue;
            }

            String md5 = Md5Util.getMd5(path);
            // Each photo keeps its rotation and carries Md5Util's digest for its path.
            PhotoJSONBean.Photo photo = new PhotoJSONBean.Photo(path, origPhoto.getRotate(), md5);
            photoBean.photos.add(photo);
        }

        photoBean.text = new PhotoJSONBean.Text();
        if (userInput.userNewVideoText != null) {
            photoBean.text.content = userInput.userNewVideoText.text;
        }

        if (photoBean.photos.size() > 0) {
            // The first kept photo becomes the preview image. When no photo is kept, vista_path
            // stays unset.
            scenario.vista_path = photoBean.photos.get(0).path;
        }


        applyTemplateConfs(scenario, newScenario);


        if (scenario.json_conf == null || scenario.templateConf == null) {
            ConfInfo photoConf = ShortFilmTemplateManager.create().getPhotoConf();
            scenario.json_conf = ShortFilmJsonUtil.readJsonValueFromFile(
                    DraftPathUtil.toAbsolutePath(photoConf.path.replace(".gz", "")));
            scenario.templateConf = photoConf;
        }
        return scenario;
    }

    /**
     * Maps an old type-5 scenario to a "video" scenario. It returns null, and the caller drops the
     * scenario, when the path is empty, the reader fails to prepare or the seek throws.
     */
    private ScenariosJSONBean buildVideoScenario(Scenario orig, NewTemplateInfo.NewScenarios newScenario) {
        // 构建分镜信息
        ScenariosJSONBean scenario = new ScenariosJSONBean<>();
        scenario.type = "video";
        scenario.duration = TimeFormatter.formatDuration((long) orig.getDuration());
        VideoJSONBean videoBean = new VideoJSONBean();
        scenario.data = videoBean;

        // 读取旧结构信息
        UserInput userInput = orig.getUserInput();

        // Type-5 scenarios must carry a Normal conf, because the source video path is read through
        // this cast.
        String path = ((Normal) orig.getConf()).getBack().getVideo().getPath();
        videoBean.path = path;
        videoBean.rotate = userInput.degree;
        Cut cut = userInput.getCut();
        videoBean.start = cut.getStartTime();
        // End is the cut start plus the cut length; for example, start 2 with a length of 5 gives
        // end 7.
        videoBean.end = videoBean.start + cut.getDuringTime();
        videoBean.text = new VideoJSONBean.Text();
        if (userInput.userNewVideoText != null) {
            videoBean.text.content = userInput.userNewVideoText.text;
        }

        // A null hasVoice counts as no voice and mutes the clip.
        if (orig.getHasVoice() != null && orig.getHasVoice()) {
            videoBean.volume = 1.0f;
        } else {
            videoBean.volume = 0f;
        }

        if (CollectionUtil.isEmpty(path)) {
            return null;
        }

        // 利用视频读取器获取部分信息
        VideoReader inputVideo = new VideoReader(path);
        if (!inputVideo.prepareSuccess) {
            return null;
        }

        // 获取视频尺寸并计算码率
        if (inputVideo.getDegree() % 2 == 0) {
            videoBean.videoHeight = inputVideo.getVideoHeight();
            videoBean.videoWidth = inputVideo.getVideoWidth();
        } else {
            videoBean.videoHeight = inputVideo.getVideoWidth();
            videoBean.videoWidth = inputVideo.getVideoHeight();
        }
        // The bitrate is spread over the cut length rather than over the whole file's duration.
        videoBean.bit_rate = calcBitrate(path, cut.getDuringTime());

        // The crop rect covers the full frame, using the possibly swapped dimensions.
        videoBean.rect = new VideoJSONBean.Rect();
        videoBean.rect.x = 0;
        videoBean.rect.y = 0;
        videoBean.rect.w = videoBean.videoWidth;
        videoBean.rect.h = videoBean.videoHeight;


        // 构造视频预览图
        try {
            // Seeks to the cut start so the preview shows the first frame the film will use.
            inputVideo.seekToCloset(videoBean.start);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Bitmap frame = inputVideo.nextFrame();
        // The screenshot name comes from the current time in milliseconds and is saved at quality
        // 80. When no frame is decoded, the bundled logo is used instead.
        String screenShot = AppConfig.shortFilmDir + System.currentTimeMillis() + ".jpg";
        if (frame != null) {
            ImageUtil.INS.saveBitmapToFile(frame, screenShot, 80);
        } else {
            screenShot = AppConfig.rootDir + "inner/logo.jpg";
        }

        scenario.vista_path = screenShot;

        applyTemplateConfs(scenario, newScenario);

        // If the server template left json_conf or templateConf null, the default normal conf is
        // applied.
        if (scenario.json_conf == null || scenario.templateConf == null) {
            ConfInfo normalConf = ShortFilmTemplateManager.create().getNormalConf();
            scenario.json_conf = ShortFilmJsonUtil.readJsonValueFromFile(
                    DraftPathUtil.toAbsolutePath(normalConf.path.replaceAll(".gz", "")));
            scenario.templateConf = normalConf;
        }

        inputVideo.close();
        return scenario;
    }

    /**
     * Returns 0 when the file is missing. Otherwise it divides the file's bits by the duration: a
     * 1,000,000-byte file over 10 gives 8,000,000 / 10 = 800,000. A duration of 0 makes the
     * division Infinity, which the int cast turns into Integer.MAX_VALUE.
     */
    private int calcBitrate(String path, float duration) {
        File input = new File(path);
        if (!input.exists()) {
            return 0;
        }
        // Unit 1 returns bytes.
        double bytes = FileSizeUtil.getFileSize(path, 1);
        double bit = bytes * 8;
        return (int) (bit / duration);
    }

    /**
     * Maps an old type-4 scenario to a "text" scenario that carries the old text content and
     * optional background video.
     */
    private ScenariosJSONBean buildTextScenario(Scenario orig, NewTemplateInfo.NewScenarios newScenario) {
        // 构建分镜信息
        ScenariosJSONBean scenario = new ScenariosJSONBean<>();
        scenario.type = "text";
        scenario.duration = TimeFormatter.formatDuration((long) orig.getDuration());
        TextJSONBean textBean = new TextJSONBean();
        scenario.data = textBean;

        // 读取旧结构信息
        UserInput userInput = orig.getUserInput();
        textBean.scenario_text = userInput.getScenarioTextContent();

        BgVideo bgVideo = buildBgVideo(userInput);
        if (bgVideo != null) {
            textBean.background_video = bgVideo;
        }

        if (scenario.json_conf == null || scenario.templateConf == null) {
            ConfInfo textConf = ShortFilmTemplateManager.create().getTextConf();
            scenario.json_conf = ShortFilmJsonUtil.readJsonValueFromFile(
                    DraftPathUtil.toAbsolutePath(textConf.path.replace(".gz", "")));
            scenario.templateConf = textConf;
        }

        // Text scenarios always use the same bundled background image as their preview.
        scenario.vista_path = AppConfig.rootDir + "resources/express_logo/textbg0_logo.jpg";

        return scenario;
    }

    /**
     * 向云端询问当前草稿的分镜、转场的模板信息
     *
     * @param drama 旧草稿
     * @return 云端返回的分镜、转场的模板信息
     */
    private List<NewTemplateInfo.NewScenarios> requestNewScenarios(Drama drama) {
        // Sends one descriptor per old scenario, in order. Each holds the type name from
        // scenarioTypeName, and an empty string replaces a missing conf or transition path.
        List<Scenario> oldScenarios = drama.getScenarios();

        // 构造旧草稿的模板信息
        OldTemplateInfo oldTemplateInfo = new OldTemplateInfo();
        oldTemplateInfo.scenarios = new ArrayList<OldTemplateInfo.OldScenarios>();
        for (Scenario scenario : oldScenarios) {
            OldTemplateInfo.OldScenarios oldScenario = new OldTemplateInfo.OldScenarios();
            oldScenario.type = scenarioTypeName(scenario.getType());

            Conf conf = scenario.getConf();
            if (conf != null && CollectionUtil.isNotEmpty(conf.getPath())) {
                oldScenario.path = conf.getPath();
            } else {
                oldScenario.path = "";
            }

            Transition transition = scenario.getTransition();
            if (transition != null && CollectionUtil.isNotEmpty(transition.getPath())) {
                oldScenario.transition_path = transition.getPath();
            } else {
                oldScenario.transition_path = "";
            }

            oldTemplateInfo.scenarios.add(oldScenario);
        }

        // 获取新的模板信息
        Call<BaseResponse<NewTemplateInfo>> call = RetrofitManager.getInstance().getApi().fetchNewTemplate(oldTemplateInfo);
        try {
            BaseResponse<NewTemplateInfo> response = call.execute().body();
            // A null body or null data returns null, and so does an IOException. Other exceptions
            // are not caught here.
            if (response != null && response.data != null) {
                return response.data.scenarios;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only a "video" self background with a non-empty path yields a BgVideo. For any other
     * background this returns null and the caller leaves its field unset.
     */
    private BgVideo buildBgVideo(UserInput userInput) {
        SelfBackground selfBackground = userInput.getSelfBackground();
        if (selfBackground != null
                && "video".equals(selfBackground.getType())
                && CollectionUtil.isNotEmpty(selfBackground.getPath())) {
            String path = DraftPathUtil.toAbsolutePath(selfBackground.getPath());
            return ShortFilmJSONManager.INS.getOriginBgVideoByPath(path);
        } else {
            return null;
        }
    }

    /**
     * 填装分镜、转场的模板信息
     *
     * @param bean        分镜描述对象
     * @param newScenario 服务器返回的模板信息
     */
    private void applyTemplateConfs(ScenariosJSONBean bean, NewTemplateInfo.NewScenarios newScenario) {
        // The scenario and transition templates are applied independently. A missing template
        // leaves its fields null, which triggers the builder's default-conf fallback.
        if (newScenario.template != null) {
            bean.json_conf = ShortFilmJsonUtil.readJsonValueFromFile(
                    DraftPathUtil.toAbsolutePath(newScenario.template.config_path.replace(".gz", "")));

            ConfInfo templateInfo = new ConfInfo();
            templateInfo.path = newScenario.template.config_path;
            templateInfo.etag = newScenario.template.config_etag;
            templateInfo.cloud_code = newScenario.template.cloud_code;
            bean.templateConf = templateInfo;
        }
        if (newScenario.transition_template != null) {
            bean.json_transition = ShortFilmJsonUtil.readJsonValueFromFile(
                    DraftPathUtil.toAbsolutePath(newScenario.transition_template.config_path.replace(".gz", "")));

            TransitionInfo transitionInfo = new TransitionInfo();
            transitionInfo.path = newScenario.transition_template.config_path;
            transitionInfo.etag = newScenario.transition_template.config_etag;
            transitionInfo.cloud_code = newScenario.transition_template.cloud_code;
            bean.templateTransition = transitionInfo;
        }
    }

    /**
     * Converts an old audio entry. When krc_url is present, the track plays from audio_url with
     * krcPath as its lyrics. Otherwise it plays from getPath().
     */
    public AudioJSONBean buildAudio(ResourceAudio data) {
        AudioJSONBean audio = new AudioJSONBean();
        audio.lyrics_type = "krc";
        if (CollectionUtil.isNotEmpty(data.krc_url)) {
            audio.lyrics_path = data.krcPath;
            audio.path = data.audio_url;
        } else {
            audio.path = data.getPath();
        }
        audio.name = data.getName();
        // Start and end are rounded to the nearest whole number, for example 2.6 becomes 3.
        audio.start = Math.round(data.getStart().floatValue());
        audio.end = Math.round(data.getEnd().floatValue());
        // Type 1 marks the audio local and type 2 remote. Any other type leaves local at its
        // default.
        switch (data.getType()) {
            case 1: {
                audio.local = true;
                break;
            }
            case 2: {
                audio.local = false;
                break;
            }
        }
        // intValue() truncates before the multiplication, so a length of 3.7 becomes 3 and then
        // 3000.
        audio.duration = data.getLength().intValue() * 1000;
        return audio;
    }

    /**
     * Types outside 1 to 5 map to null, which is sent to the server as the scenario type.
     */
    private String scenarioTypeName(int type) {
        String typeName = null;
        switch (type) {
            case 1: {
                typeName = "head";
                break;
            }
            case 3: {
                typeName = "photo";
                break;
            }
            case 2: {
                typeName = "tail";
                break;
            }
            case 4: {
                typeName = "text";
                break;
            }
            case 5: {
                typeName = "normal";
                break;
            }
        }
        return typeName;
    }

}
