/*
 * Fetches remote files through the shared Retrofit API and stores them locally. downloadFile runs
 * a blocking request, reuses a local file whose MD5 matches and reports the outcome to an optional
 * listener. downloadGift queues an asynchronous request and writes the body to a randomly named
 * zip under the temp gift folder. A new thread then unpacks that zip into the target folder.
 * writeResponseBody and unzip are the write and extract steps, and getGiftDirectory maps a URL to
 * a folder named by its MD5.
 */
package cn.galvivo.modules.av.media;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.Md5Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GiftDownloader {

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public interface DownloadListener2 {
        void downloadStatus(boolean result);
    }

    /**
     * Blocks the calling thread on call.execute. A cached match, a written body, a failed response
     * and an IOException each report once to the listener, which may be null.
     */
    public static void downloadFile(String url, String localPath, String mdfiveString, DownloadListener2 listener) {

        File file = new File(localPath);
        if(file.exists()){
            // A file with the expected MD5 counts as already downloaded. Any other content is
            // deleted, so the download starts from an empty file.
            if(Md5Util.fileMd5(localPath).equals(mdfiveString)) {
                if(listener != null) listener.downloadStatus(true);
                return;
            }else {
                file.delete();
            }
        }

        Call<ResponseBody> call = RetrofitManager.getInstance().getApi().downloadFile(url);
        try {
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful() && response.body() != null) {
                // The file is created first; writeResponseBody then writes it through a new
                // FileOutputStream and returns whether every byte got through.
                FileUtil.INS.createFile(file);
                boolean res = writeResponseBody(response.body(), localPath);
                if (listener != null) listener.downloadStatus(res);
            }else {
                if (listener != null) listener.downloadStatus(false);
            }
        } catch (IOException e) {
            if (listener != null) listener.downloadStatus(false);
            e.printStackTrace();
        }
    }

    /**
     * Returns without downloading when anything already exists at path, with no content check.
     * Neither outcome is reported back to the caller.
     */
    public static void downloadGift(String url, final String path) {

        File file = new File(path);
        if (file.exists()) {
            return;
        }

        Call<ResponseBody> call = RetrofitManager.getInstance().getApi().downloadFile(url);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    String dir = AppConfig.tmpDir + "gift/";
                    File file = new File(dir);
                    if(!file.exists()) {
                        file.mkdirs();
                    }

                    // Adds a random int to the current millis to make a temp name unlikely to
                    // repeat. The int can be negative: 5000 + (-200) gives 4800.zip.
                    final long cacheName = System.currentTimeMillis() + new Random().nextInt();
                    final File f = new File(dir + cacheName + ".zip");
                    if(!f.exists()) {
                        try {
                            f.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Writing and unzipping run on a new thread so the callback's thread is not
                    // held for the whole body. The zip is unpacked only if the write fully
                    // succeeded.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (writeResponseBody(response.body(), f.getPath())) {
                                unzip(f.getPath(), path);
                            }
                        }
                    }).start();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

    }

    /**
     * The same URL always gives the same folder name, and the trailing slash lets file names be
     * appended directly.
     */
    public static String getGiftDirectory(String url) {
        String fileName = Md5Util.md5(url);
        return AppConfig.liveGiftDir + fileName + "/";
    }

    //把返回的体写入到文件中
    private static boolean writeResponseBody(ResponseBody body, String path) {
        // Returns true only after the whole body is written and flushed; an IOException while
        // reading, writing or closing gives false. A close failure after the return statement also
        // gives false, because an exception thrown from finally replaces the pending return.
        try {
            File file = new File(path);
            InputStream is = null;
            OutputStream os = null;
            try {
                byte[] fileReader = new byte[8192];
                is = body.byteStream();
                os = new FileOutputStream(file);
                // Reads 8 KB at a time until read returns -1 at the end of the stream.
                while (true) {
                    int read = is.read(fileReader);
                    if (read == -1) {
                        break;
                    }
                    os.write(fileReader, 0, read);
                }

                os.flush();
                return true;
            } catch (IOException e) {
            } finally {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Returns false on any exception while opening or extracting, and true otherwise. Directory
     * entries are skipped because parent folders are created for each file.
     */
    private static boolean unzip(String zipPath, String folderPath) {
        File zipFile = new File(zipPath);
        File folders = new File(folderPath);
        if (!folders.exists()) {
            folders.mkdirs();
        }
        ZipFile zFile = null;
        try {
            zFile = new ZipFile(zipFile);
            // Canonical paths resolve ".." segments, so an entry like ../a.png lands outside the
            // folder. The separator is appended so that a sibling like /x/gift2 cannot pass a
            // prefix test for /x/gift.
            String folderCanonicalPath = folders.getCanonicalPath() + File.separator;
            Enumeration<?> entries = zFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                if (zipEntry.isDirectory()) {
                    continue;
                }
                File desFile = new File(folders, zipEntry.getName());
                // 跳过指向解压目录之外的条目
                if (!desFile.getCanonicalPath().startsWith(folderCanonicalPath)) {
                    continue;
                }
                // Nested entries need their parent folders created before the output stream opens.
                if (!desFile.getParentFile().exists()) {
                    desFile.getParentFile().mkdirs();
                }
                FileOutputStream outputStream = null;
                outputStream = new FileOutputStream(desFile);
                // copyStream already closes both the entry stream and outputStream, so the close
                // below runs on a closed stream.
                copyStream(zFile.getInputStream(zipEntry), outputStream);
                outputStream.close();
            }
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (zFile != null) {
                try {
                    zFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Copies through 8 KB buffers and closes both streams in every case. IO errors are printed and
     * not rethrown.
     */
    private static void copyStream(InputStream inputStream, OutputStream outputStream) {
        int len = 0;
        byte[] buffer = new byte[8192];
        BufferedInputStream bis = new BufferedInputStream(inputStream, 8192);
        BufferedOutputStream bos = new BufferedOutputStream(outputStream, 8192);
        try {
            while((len = bis.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bis.close();
            } catch(IOException e){
                e.printStackTrace();
            }
        }

    }
}
