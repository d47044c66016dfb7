/*
 * Turns a finished slide-album session cache into a stored, server-submitted album, and handles
 * deleting albums and drafts and building album drafts. saveAlbumFromCache runs as one fixed
 * sequence. It sets the text info, replaces any earlier album and serializes the cache beside the
 * mp4. It then renders a filtered thumbnail, exports the video, fills the album fields, writes the
 * database row, drops the matching draft and submits to the server. It returns null on success or
 * a localized message at the first step that fails, so earlier steps such as the session file and
 * the thumbnail stay on disk. Drafts built here use the type code 7 that hasAlbumSlide and the
 * draft lookup also query.
 */
package cn.galvivo.ui.activity.hanlder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.Photo;
import cn.galvivo.cache.SlideAlbumCache;
import cn.galvivo.cache.SlideCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.TypeCodes;
import cn.galvivo.net.exception.ServerInterfaceException;
import cn.galvivo.ormlite.dao.AlbumDao;
import cn.galvivo.ormlite.dao.DraftDao;
import cn.galvivo.ormlite.model.Album;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.handler.ErrorLogger;
import cn.galvivo.ui.handler.FilmCacheHelper;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.ExifUtils;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.event.Analytics;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFHudsonFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumSaveUtils {

	/**
	 * 从缓存保存相册
	 */
	public static String saveAlbumFromCache(SlideAlbumCache cache) {
		// A null cache is logged and answered with the cache_null message; every other exit also
		// returns either null for success or a user-facing string.
		if (cache == null) {
			ErrorLogger.logActivityState("album cache is null", null, "AlbumSessionUtils.handleAfterEncode");
			return MyApplication.getResString(R.string.cache_null);
		}

		Album album = cache.getAlbum();
		// Text info joins the head words (empty when null), each word in list order and then the
		// title, with no separators; head "A", words ["b","c"] and title "T" give "AbcT", and a
		// null title appends the text "null".
		StringBuilder sb = new StringBuilder();
		sb.append(cache.getHeadWords() == null ? "" : cache.getHeadWords());

		List<String> wordList = cache.getWords();
		if (EmptyCheckUtil.hasCollectionItems(wordList)) {
			for (int i = 0; i < wordList.size(); i++) {
				sb.append(wordList.get(i));
			}
		}
		sb.append(cache.getTitle());
		album.textInfo = sb.toString();

		// 存在之前的相册时, 覆盖相册信息
		if (cache.getBeforeSlideCode() != null) {
			// The earlier album's slide type carries over and the before-code is cleared only when
			// its record is found; otherwise the code stays set. deleteAlbum removes files only
			// for types 6 and 7.
			Album beforeAlbum = AlbumDao.getInstance().findByCode(7, cache.getBeforeSlideCode());
			//之前的相册数据库记录有可能已经被删除了
			if (beforeAlbum != null) {
				album.setSlideType(beforeAlbum.getSlideType());
				deleteAlbum(beforeAlbum);
				cache.setBeforeSlideCode(null);
			}
		}

		//保存session数据
		FilmCacheHelper.saveObject(cache, AppConfig.rootDir + album.getMp4Path().replace(".mp4", ".ser"));

		//生成截图
		Bitmap sourceBitmap = null;
		// The thumbnail source comes from the SlideCache singleton's album logo path, not from the
		// cache argument; a missing or undecodable file returns slt_fail after the .ser file is
		// already written.
		if (FileUtil.isValidFile(AppConfig.rootDir + SlideCache.INS().album().getAlbum().getLogoPath())) {
			sourceBitmap = BitmapFactory.decodeFile(AppConfig.rootDir + SlideCache.INS().album().getAlbum().getLogoPath());
		}
		if (sourceBitmap == null) {
			return MyApplication.getResString(R.string.slt_fail);
		}

		GPUImage gpuImage = new GPUImage(MyApplication.getContext());
		// The output size matches the source, so the filtered bitmap keeps its dimensions; the
		// source is recycled once the filter has produced the copy.
		gpuImage.setOutputSize(sourceBitmap.getWidth(), sourceBitmap.getHeight());
		gpuImage.setFilter(new IFHudsonFilter(MyApplication.getContext()));
		Bitmap bitmap = gpuImage.getBitmapWithFilterApplied(sourceBitmap);
		if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
			sourceBitmap.recycle();
		}
		ImageUtil.INS.saveBitmapToFile(bitmap, AppConfig.rootDir + album.getLogoPath());  // 保存截图
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}

		//更新相册属性
		DraftRecoveryHelper.exportSlideVideo(album, cache.getTitle());
		album.setName(cache.getTitle());
		// Both hashes are taken after the video export and the thumbnail write, so they describe
		// the final files.
		album.setMp4Etag(Md5Util.fileMd5(AppConfig.rootDir + album.getMp4Path()));
		album.setLogoEtag(Md5Util.fileMd5(AppConfig.rootDir + album.getLogoPath()));
		// An audio URL is stored only when the music type equals TypeCodes.typeFirst and music is
		// present; otherwise the field is null.
		album.setAudio(cache.getMusicType() == TypeCodes.typeFirst && cache.getMusic() != null
				? cache.getMusic().getUrl() : null);
		album.setCreatedAt(new Date());
		album.setTemplateId(cache.getTemplate().getId());

		//添加照片Exif信息
		Set<String> keys = new HashSet<>();
		// The set collapses repeated original paths, so a photo used twice adds one Exif entry.
		for (Photo photo : cache.getPhotos()) {
			keys.add(photo.getOrigPath());
		}
		JSONArray jsonArray = ExifUtils.toJsonArray(keys);
		album.setPhotoExif(jsonArray.toString());

		//存入相册属性
		if (!AlbumDao.getInstance().createOrUpdate(album)) {
			// On a failed database write, status 100 is reported with the Exif JSON length before
			// returning save_fail; the draft is kept.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("exif_length", jsonArray.toString().length());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Analytics.reportStatus(100, jsonObject);
			return MyApplication.getResString(R.string.save_fail);
		}

		//删除草稿箱记录
		deleteDraft(DraftDao.getInstance().findByCode(7, cache.getSlideCode()), false);

		try {
			// Submission comes last: false gives album_submit_fail and an exception gives its own
			// message, while the local album stays saved and the draft stays deleted.
			if (!ServerApi.submitAlbum(album)) {
                return MyApplication.getResString(R.string.album_submit_fail);
            }
		} catch (ServerInterfaceException ex) {
			ex.printStackTrace();
			return ex.getMsg();
		}

		return null;
	}

	/**
	 * 删除相册
	 */
	public static void deleteAlbum(Album album) {
		// Null albums and slide types other than 6 or 7 are ignored; the media files go before the
		// database record.
		if (album != null && (album.getSlideType() == 7 || album.getSlideType() == 6)) {
			//删除缓存
			new File(AppConfig.rootDir + album.getMp4Path()).delete();
			new File(AppConfig.rootDir + album.getLogoPath()).delete();

			//删除数据库记录
			AlbumDao.getInstance().delete(album);
			cleanupSlideCode(album.getSlideCode());
		}
	}

	private static void cleanupSlideCode(String code) {
	}

	/**
	 * 删除草稿
	 */
	private static void deleteDraft(Draft draft, boolean deleteSlideCode) {
		// A null draft, as returned when no draft matches the code, is ignored.
		if (draft == null) {
			return;
		}
		//删除缓存
		new File(AppConfig.rootDir + draft.getSerPath()).delete();
		new File(AppConfig.rootDir + draft.getLogoPath()).delete();

		//删除草稿箱记录
		DraftDao.getInstance().delete(draft);

		if (deleteSlideCode) {
			cleanupSlideCode(draft.getSlideCode());
		}
	}

	/**
	 * 创建相册草稿
	 */
	public static Draft createAlbumDraft(String slideCode) {
        // The draft is only built, not saved; code "abc" with user dir "u" gives
        // "draft/album/u/abc.ser" and "draft/album/u/abc_1.jpg".
        Draft draft = new Draft();
        draft.setSlideCode(slideCode);
        draft.setSlideType(7);
        draft.setUdid(AppConfig.userImageDir);
        draft.setSerPath("draft/album/" + AppConfig.userImageDir + "/" + slideCode + ".ser");
        draft.setLogoPath("draft/album/" + AppConfig.userImageDir + "/" + slideCode + "_1.jpg");
        draft.setRenderer(AppConfig.sessionPort);
        return draft;
    }

	public static boolean hasAlbumSlide(String slideCode) {
		// True when a type-7 draft with this slide code exists.
		return DraftDao.getInstance().findByCode(7, slideCode) != null;
	}
}
