/*
 * Background thread that makes a template's resources available and reports progress through
 * ProgressCache. run() marks the template id with typeFirst and passes an empty map to
 * TemplateHandler.isValid. When that check fails, downloadResources fetches every path in the map,
 * whose values are summed as sizes. The id ends at typeThird on failure, or at typeSecond with the
 * template marked valid. During the download idMap keeps the total expected size and nameMap the
 * running count of bytes written, both keyed by template id.
 */
package cn.galvivo.server.bootstrap;

import cn.galvivo.bean.config.TemplateBase;
import cn.galvivo.bean.config.TemplateStunning;
import cn.galvivo.cache.ProgressCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.server.handler.TemplateHandler;
import cn.galvivo.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 模板下载进程 
 */
public class TemplateDownloader extends Thread {
	
	private TemplateBase template;
	
	public TemplateDownloader(TemplateBase template){
		this.template = template;
	}

	@Override
	public void run() {
		ProgressCache.pathMap.put(template.getId(), ProgressCache.typeFirst);
		Map<String,Integer> result = new HashMap<String,Integer>();
		// The download runs only when isValid returns false; a valid template goes straight to
		// typeSecond.
		if(!TemplateHandler.INSTANCE.isValid(template,result)) {
			if(!downloadResources(template,result)){
				ProgressCache.pathMap.put(template.getId(), ProgressCache.typeThird);
				return ;
			}
		}
		ProgressCache.pathMap.put(template.getId(), ProgressCache.typeSecond);
		template.setValid(true);
	}
	
	/**
	 * Returns true for a null map; otherwise true only if no resource threw an exception. An HTTP
	 * status of 400 or more, or a missing body, returns false at once and leaves later resources
	 * unfetched.
	 */
	private boolean downloadResources(TemplateBase template, Map<String,Integer> resources){
		if(resources!=null){
			String key = template.getId();
			int size = 0;
			// Sums the expected sizes, e.g. entries of 300 and 700 give 1000, the total that
			// nameMap progress is measured against.
			for (String path : resources.keySet()) {
				size+=resources.get(path);
			}
			//模板所有资源大小
			ProgressCache.idMap.put(key, size);
			//初始化下载进度
			ProgressCache.nameMap.put(key, 0);
			HttpClient httpClient = new DefaultHttpClient();
			boolean mark = true;
			for (String uri : resources.keySet()) {
				String embts_uri = uri;
				boolean isGz = false;
				// For TemplateStunning, .mp4 and .mov resources are fetched in their .gz form,
				// e.g. a/b.mp4 becomes a/b.mp4.gz, then unpacked beside it.
				if(template instanceof TemplateStunning && (embts_uri.endsWith(".mp4")||uri.endsWith(".mov"))){
					uri = uri+".gz";
					isGz = true;
				}
				String path = AppConfig.rootDir+uri;
				File file = new File(path);
				// An old file is deleted first because the stream below opens in append mode;
				// otherwise parent directories are created so the write can succeed.
				if(file.exists()){
					file.delete();
				}else{
					FileUtil.INS.makeDirs(file);
				}
				String local = AppConfig.getUserRootDir() + uri;
				HttpGet httpGet = new HttpGet(local);
				FileOutputStream fos = null;
				try {
					HttpResponse response = httpClient.execute(httpGet);
					if(response.getStatusLine().getStatusCode() >= 400 || response.getEntity() == null) return false;
					BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
					byte[] buf = new byte[1024];
					int count;
					//追加写入本地文件
					fos = new FileOutputStream(file,true);
					while((count=bis.read(buf)) != -1){
						fos.write(buf, 0, count);
						//增加下载进度
						Integer pro = ProgressCache.nameMap.get(key);
						if(pro==null){
							pro = 0;
						}
						pro+=count;
						ProgressCache.nameMap.put(key, pro);
					}
					if(isGz){
						// Unpacks the archive to the same path without .gz, then deletes the
						// archive.
						FileUtil.INS.unpackGZipToCurrentDir(file.getPath(), file.getPath().replace(".gz", ""));
						file.delete();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace(); 
					//下载失败
					mark=false;
				} catch (IOException e) {
					e.printStackTrace();
					//下载失败
					mark=false;
				}finally{
					if(fos!=null){
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// A failed resource sets mark to false, but the loop still tries the remaining
			// resources before this result is returned.
			return mark;
		}else{
			return true;
		}
	}
}
