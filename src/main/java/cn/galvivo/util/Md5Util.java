/*
 * Produces hex MD5 digests, either of a string's UTF-8 bytes or of a file's contents. Each result
 * has two lowercase hex digits per digest byte. Both methods return an empty string when the
 * digest cannot be computed.
 */
package cn.galvivo.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public class Md5Util {
	/**
	 * 获得字符串md5
	 */
	public static String md5(String text) {
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			// Returns an empty string when the MD5 algorithm is unavailable, so the caller gets a
			// string instead of an exception.
			return "";
		}

		byte bb[] = text.getBytes(Charset.forName("UTF-8"));

		byte[] md5Bytes = m.digest(bb);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			int val = md5Bytes[i] & 0xff;
			// A byte below 16 prints as a single hex digit, so a zero is put in front to keep two
			// digits per byte; e.g. 0x0a becomes "0a".
			if (val < 16) {
				sb.append("0");
			}

			sb.append(Integer.toHexString(val));
		}

		return sb.toString();
	}
	
	/**
     * 获取文件MD5值
     */
	public static String  fileMd5(final String filePath) {
        InputStream is = null;
        try {
            is = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int len = 0;
            // Reads 1024-byte chunks until read returns -1; a read of zero bytes adds nothing to
            // the digest.
            while (len != -1) {
                len = is.read(buffer);
                if (len > 0)
                    digest.update(buffer, 0, len);
            }
            return bytesToHex(digest.digest());
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return "";
    }

    private static String bytesToHex(final byte[] bytes) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits, and dropping the first one leaves a
            // zero-padded pair: 0x0a becomes "10a", then "0a".
            builder.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return builder.toString();
    }
}
