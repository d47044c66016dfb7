/*
 * Stand-in for the Walle channel reader (com.meituan.android.walle): reads the channel that the
 * packaging step wrote into the APK signing block (the ID-value pair 0x71777777 holding JSON with
 * a "channel" key). Null when the installed APK has no such block.
 */
package com.meituan.android.walle;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

import org.json.JSONObject;

public final class WalleChannelReader {
    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final long MAGIC_LO = 0x20676953204b5041L; // "APK Sig "
    private static final long MAGIC_HI = 0x3234206b636f6c42L; // "Block 42"

    public static String getChannel(Context context) {
        String apk = context.getApplicationInfo() == null ? null : context.getApplicationInfo().sourceDir;
        if (apk == null) return null;
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            String json = readChannelBlock(file);
            return json == null ? null : new JSONObject(json).optString("channel", null);
        } catch (Exception e) {
            return null;
        }
    }

    private static String readChannelBlock(RandomAccessFile file) throws IOException {
        long length = file.length();
        if (length < 22) return null;
        // End of central directory: the record has no comment in packaged APKs.
        long eocd = length - 22;
        ByteBuffer record = read(file, eocd, 22);
        if (record.getInt(0) != 0x06054b50) return null;
        long centralDir = record.getInt(16) & 0xffffffffL;
        if (centralDir < 32) return null;
        ByteBuffer footer = read(file, centralDir - 24, 24);
        if (footer.getLong(8) != MAGIC_LO || footer.getLong(16) != MAGIC_HI) return null;
        long blockSize = footer.getLong(0);
        // The block: its size, the ID-value pairs, the size again, the magic.
        long pairsEnd = centralDir - 24;
        long pos = centralDir - blockSize;
        while (pos + 12 <= pairsEnd) {
            ByteBuffer head = read(file, pos, 12);
            long pairLength = head.getLong(0);
            int id = head.getInt(8);
            if (pairLength < 4 || pos + 8 + pairLength > pairsEnd) return null;
            if (id == CHANNEL_BLOCK_ID) {
                ByteBuffer value = read(file, pos + 12, (int) (pairLength - 4));
                return new String(value.array(), Charset.forName("UTF-8"));
            }
            pos += 8 + pairLength;
        }
        return null;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
