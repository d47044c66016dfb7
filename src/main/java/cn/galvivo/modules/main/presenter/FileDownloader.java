/*
 * Downloads a URL into a local file synchronously with Apache HttpClient, deleting any old copy
 * first and streaming the body to disk in 1 KB chunks. Socket and connect timeouts close the
 * stream, delete the partial file and call download again with retryTime raised by one, so the
 * recursion depth bounds the retries. Any other exception, or a status of 400 or above, returns
 * false.
 */
package cn.galvivo.modules.main.presenter;

import cn.galvivo.base.Base;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.HttpHelper;
import cn.galvivo.util.IoUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class FileDownloader extends Base {

	/**
	 * 同步下载，超时时重试
	 */
	public static boolean download(String url, File targetFile, int retryTime) {
		// Starting from 0, timeouts recurse with 1 through 10, and the call with 11 returns false,
		// so at most 11 requests are made.
		if (retryTime > 10) {
			return false;
		}

		if (targetFile.exists()) {
			targetFile.delete();
		} else {
			FileUtil.INS.makeDirs(targetFile);
		}
		
		boolean result = false;
		HttpResponse response;
		FileOutputStream out = null;
		try {
			DebugLog.print("download start: " + url);
			
			HttpGet request = new HttpGet(url);
			response = HttpHelper.getInstance().createClient(5000).execute(request);
			int code = response.getStatusLine().getStatusCode();
			// Any status below 400 is written to the file and counted as success.
			if(code < 400){
				BufferedInputStream in = new BufferedInputStream(response.getEntity().getContent());
				byte[] buffer = new byte[1024];
				int readLen = -1;
				out = new FileOutputStream(targetFile);
				while((readLen = in.read(buffer)) != -1){
					out.write(buffer, 0, readLen);
				}
				DebugLog.print("download success: " + url);
				result = true;
			} else {
				DebugLog.print("---------------------------download fail: " + code + ": " + url);
			}
		}catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {  
            e.printStackTrace();  
            DebugLog.print("socket timeout: " + url);
            IoUtil.closeQuietly(out);
            targetFile.delete();
            return download(url, targetFile, retryTime+1);
        } catch (ConnectTimeoutException e) {  
	        e.printStackTrace();  
	        DebugLog.print("connect timeout: " + url);
	        IoUtil.closeQuietly(out);
	        targetFile.delete();
	        return download(url, targetFile, retryTime+1);
	    } catch (IOException e) {
			e.printStackTrace();
			IoUtil.closeQuietly(out);
			targetFile.delete();
		} finally {
			IoUtil.closeQuietly(out);
		}
		return result;
	}
	
}
