/*
 * Provides Java-serialization helpers for files under serializeDir. deepCopy round-trips an object
 * through an in-memory byte array. serializeToFile writes an object to a path relative to
 * serializeDir. readDramas and readThemes read such files back and push their contents into
 * ThemesCache.INS, returning true on success. Every failure is printed and logged through DebugLog
 * rather than thrown.
 */
package cn.galvivo.server;

import cn.galvivo.bean.SerializableCache;
import cn.galvivo.cache.ThemesCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.server.bean.film.SerializeData;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class SerializeUtil {
	/**
	 * Paths are joined by plain concatenation, so callers pass relative paths and the prefix must
	 * keep its trailing slash.
	 */
	public static String serializeDir = AppConfig.rootDir + "appdata/serialize/";

	/**
	 * The object and everything reachable from it must be Serializable. Otherwise writeObject
	 * throws NotSerializableException, which is an IOException; the trace is printed and the
	 * method returns null. A null result can therefore mean either a failure or a null input.
	 */
	public static Object deepCopy(Object object) {
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		ByteArrayInputStream bis = null;
		ObjectInputStream ois = null;
		try {
			// 序列化
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
			byte[] data = bos.toByteArray();

			// 反序列化
			bis = new ByteArrayInputStream(data);
			ois = new ObjectInputStream(bis);
			return ois.readObject();

		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		} finally {
			IoUtil.closeQuietly(bos);
			IoUtil.closeQuietly(oos);
			IoUtil.closeQuietly(bis);
			IoUtil.closeQuietly(ois);
		}
		// Reached only after one of the caught exceptions, because a successful read returns from
		// inside the try.
		return null;
	}

	public static void serializeToFile(Object object, String path) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			log("serialize " + path);
			// For example, path "a/b.ser" becomes serializeDir + "a/b.ser". makeDirs is called
			// with that file before the stream is opened.
			File file = new File(serializeDir + path);
			FileUtil.INS.makeDirs(file);
			fos = new FileOutputStream(file);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			// The flush happens before the success log, so "serialize success" is printed only
			// after the object bytes have been pushed to the file stream.
			oos.flush();
			log("serialize success");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			log("serialize fail");
		} catch (IOException e) {
			e.printStackTrace();
			log("serialize fail");
		} finally {
			// Closing oos also closes fos underneath it; the later fos.close() on an already
			// closed FileOutputStream does nothing.
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void log(String msg) {
		DebugLog.print(msg);
	}

	/**
	 * Returns true only when the file holds a SerializeData, whose audio list then replaces the
	 * ThemesCache audio category list. Any exception, including a ClassCastException when the file
	 * holds a different type, returns false. A failure before setAudioCatList leaves the cache
	 * unchanged.
	 */
	public static boolean readDramas(String path) {
		log("read serialize dramas");
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			File file = new File(serializeDir + path);
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis);
			SerializeData sd = (SerializeData) ois.readObject();
			ThemesCache.INS.setAudioCatList(sd.getAudios());
			log("read serialize dramas success");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			log("read serialize dramas fail");
			return false;
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			log("read serialize dramas fail");
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			log("read serialize dramas fail");
			return false;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			log("read serialize dramas fail");
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			log("read serialize dramas fail");
			return false;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * The file must hold a SerializableCache. Its template list is stored before its music, so if
	 * getMusic throws, the template list has already been replaced while the method still returns
	 * false.
	 */
	public static boolean readThemes(String path) {
		log("read serialize themes");
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			File file = new File(serializeDir + path);
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis);
			SerializableCache sc = (SerializableCache) ois.readObject();
			ThemesCache.INS.setTemplateList(sc.getTemplateList());
			ThemesCache.INS.setMusic(sc.getMusic());
			log("read serialize themes success");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			log("read serialize themes fail");
			return false;
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			log("read serialize themes fail");
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			log("read serialize themes fail");
			return false;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			log("read serialize themes fail");
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			log("read serialize themes fail");
			return false;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
}
