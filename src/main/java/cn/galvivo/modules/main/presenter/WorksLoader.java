/*
 * Builds two lists of works. The first holds local videos and albums, minus those marked deleted;
 * the second holds drafts of four types. Both are sorted newest first by the date getWorkDate
 * picks for each item.
 */
package cn.galvivo.modules.main.presenter;

import cn.galvivo.base.Base;
import cn.galvivo.bean.Works;
import cn.galvivo.ormlite.dao.AlbumDao;
import cn.galvivo.ormlite.dao.DraftDao;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.ormlite.model.Slide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class WorksLoader extends Base{
	
	/**
	 * 本地作品，去掉已标记删除的
	 */
	public List<Works> loadLocalWorks() {
	    List<Works> list = new ArrayList<>();
        list.addAll(VideoDao.getInstance().findAll());
        list.addAll(AlbumDao.getInstance().findAll());
        List<Works> tempDelList = new ArrayList<>();
        // Every element from both DAOs is cast to Slide, so all of them must be Slide instances.
        // Flagged items are gathered first and removed after the loop, so the list is not changed
        // while it is being iterated.
        for(Slide slide : (List<Slide>) (List) list){
        	if(slide.getDeleteFlag())
        		tempDelList.add(slide);
        }
        list.removeAll(tempDelList);
        sortByDateDesc(list);
		return list;
	}

	/**
	 * 草稿箱，按类型 5、7、8、4396 加载
	 */
	public List<Works> loadCollectedWorks() {
		List<Works> list = new ArrayList<>();
		list.addAll(DraftDao.getInstance().findByType(Integer.valueOf(5)));
		list.addAll(DraftDao.getInstance().findByType(Integer.valueOf(7)));
        list.addAll(DraftDao.getInstance().findByType(Integer.valueOf(8)));
        list.addAll(DraftDao.getInstance().findByType(Integer.valueOf(4396)));
		// Collections.sort is stable, so drafts with equal dates keep the order of the type
		// queries above.
		sortByDateDesc(list);
		return list;
	}
	
	/**
	 * 按日期降序排列
	 */
	@SuppressWarnings("all")
    private static void sortByDateDesc(List<Works> list) {
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				int result = 0;
				Works collection0 = (Works)o1;
				Works collection1 = (Works)o2;
				try {
					Date date0 = getWorkDate(collection0);
					Date date1 = getWorkDate(collection1);
					// Newer comes first: getTime 2000 against 1000 returns -1, which puts the
					// first item ahead. Any exception, such as a null date, makes the pair compare
					// as equal.
					if (date0.getTime() > date1.getTime()) {
						result = -1;
					} else if (date0.getTime() < date1.getTime()) {
						result = 1;
					} else {
						result = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = 0;
				}
				return result;
			}
		});
	}

    /**
     * 获取作品的时间
     */
    private static Date getWorkDate(Works work) {
        // Works that are neither a Slide nor a Draft get the current time, so they sort ahead of
        // anything dated earlier.
        Date date = new Date();
        if (work instanceof Slide) {
            date = ((Slide)work).getCreatedAt();
        } else if (work instanceof Draft) {
            date = ((Draft)work).getSavedAt();
        }
        return date;
    }
	
}
