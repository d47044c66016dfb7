/*
 * Packs the files directly inside one directory into a zip and extracts a zip into a target
 * folder. zipDirectory zips only what listFiles returns, storing each under its bare name, reports
 * the outcome as a boolean and rethrows I/O failures as RuntimeException. unzipFile writes each
 * entry under destPath once isInsideDir confirms its canonical path stays inside the destination,
 * and returns the absolute paths of the files it wrote.
 */
package cn.galvivo.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    //压缩
    public static boolean zipDirectory(String srcDir, String destDir,
                                String fileName) {
        boolean ret = false;
        File srcFile = new File(srcDir);
        //判断待压缩文件目录是否存在
        if (srcFile.exists()) {
            //创建压缩包
            File zipFile = new File(destDir + "/"+fileName + ".zip");
            // An existing archive with that name counts as success and is left as is, without
            // comparing it to srcDir.
            if (zipFile.exists()) {
                System.out.println(destDir + "目录下存在名字为:" + fileName + ".zip打包文件.");
                ret = true;
            } else {
                File nullFile[] = srcFile.listFiles();
                // A null or empty listing returns false and creates no zip.
                if (nullFile != null && nullFile.length >= 1) {
                    BufferedInputStream is = null;
                    ZipOutputStream out = null;
                    try {
                        //文件输出流
                        FileOutputStream fileoutputstream = new FileOutputStream(
                                zipFile);
                        //压缩输出流
                        ZipOutputStream zipoutputstream = new ZipOutputStream(
                                new BufferedOutputStream(fileoutputstream));
                        out = zipoutputstream;
                        byte[] buffer = new byte[1024 * 10];
                        for (int i = 0; i < nullFile.length; i++) {
                            // Entries take only the file name, so the archive is flat; a
                            // subdirectory in the listing makes FileInputStream throw
                            // FileNotFoundException, rethrown as RuntimeException.
                            zipoutputstream.putNextEntry(new ZipEntry(nullFile[i]
                                    .getName()));
                            FileInputStream fileInputStream = new FileInputStream(
                                    nullFile[i]);
                            is = new BufferedInputStream(fileInputStream, 1024 * 10);
                            int read = 0;
                            while ((read = is.read(buffer, 0, buffer.length)) != -1) {
                                zipoutputstream.write(buffer, 0, read);
                            }
                            is.close();
                            is = null;
                        }
                        ret = true;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    } finally {
                        try {
                            if (is != null)
                                is.close();
                            // Closing the ZipOutputStream finishes the last entry and writes the
                            // central directory, so the archive is complete only after this.
                            if (out != null)
                                out.close();
                            is = null;
                            out = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw new RuntimeException(e);
                        }
                    }
                } else {
                    System.out.println("待压缩的文件目录：" + srcDir + "里面不存在文件，无需压缩.");
                }
            }
        } else {
            System.out.println("待压缩的文件目录：" + srcDir + "不存在.");
        }
        return ret;
    }

    public static ArrayList<String> unzipFile(String filePath, String destPath)
    {
        ArrayList<String> fileList = new ArrayList<String>();
        try {
            FileInputStream input = new FileInputStream(filePath);
            ZipInputStream in = new ZipInputStream(input);
            byte buffer[] = new byte[256];
            ZipEntry entry = null;
            // Base is the parent of destPath + "0": "/data/out/" gives /data/out, while
            // "/data/out" gives /data, and since entry names are appended with no separator, files
            // then land at paths like /data/outa.txt.
            String basePath = new File(destPath + "0").getAbsoluteFile().getParentFile().getCanonicalPath();
            while ((entry = in.getNextEntry()) != null)
            {
                File target = new File(destPath + entry.getName());
                // An entry such as ../x that resolves outside the base throws, and the outer catch
                // then returns the files extracted so far.
                if (!isInsideDir(basePath, target)) {
                    throw new IOException("Invalid zip entry: " + entry.getName());
                }
                File parent = new File(target.getParentFile().getPath());
                if (entry.isDirectory())
                {
                    if (! target.exists())
                    {
                        target.mkdirs();
                    }
                    in.closeEntry();
                }
                else
                {
                    if (! parent.exists()) {
                        parent.mkdirs();
                    }
                    FileOutputStream output = new FileOutputStream(target);
                    // The path is recorded before any data is written, and an existing file at
                    // target is overwritten.
                    fileList.add(target.getAbsolutePath());

                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        output.write(buffer,0,length);
                    }
                    in.closeEntry();
                    output.close();
                }
            }
            input.close();
            in.close();
        } catch (Exception e) {
            // Every failure ends here, so the caller sees only a shorter list, possibly empty.
            System.err.println("Extract error:" + e.getMessage());
        }
        return fileList;
    }

    private static boolean isInsideDir(String basePath, File target) throws IOException {
        String targetPath = target.getCanonicalPath();
        // Appending the separator keeps a sibling such as /data/outside from matching base
        // /data/out; the base path itself is also accepted.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }
}
