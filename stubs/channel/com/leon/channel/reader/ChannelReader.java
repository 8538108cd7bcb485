package com.leon.channel.reader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the channel reader library, which no registry serves. Reads the distribution
 * channel written into an APK: V1 as the ZIP archive comment, V2 as the value of the ID-value pair
 * CHANNEL_ID in the APK Signing Block that precedes the central directory. Where the APK carries no
 * such channel or cannot be read, V1 gives "" and V2 null, so that the caller falls back to V1.
 */
public final class ChannelReader {
    /** ID of the channel's pair in the APK Signing Block. */
    public static final int CHANNEL_ID = 0x881155ff;

    private static final int EOCD_SIZE = 22;
    private static final int EOCD_MAGIC = 0x06054b50;
    private static final String BLOCK_MAGIC = "APK Sig Block 42";

    private ChannelReader() {
    }

    public static String getChannelByV1(File apk) {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            ByteBuffer eocd = findEocd(file);
            if (eocd == null) {
                return "";
            }
            byte[] comment = new byte[eocd.getShort(20) & 0xffff];
            eocd.position(EOCD_SIZE);
            eocd.get(comment);
            return new String(comment, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static String getChannelByV2(File apk) {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            ByteBuffer eocd = findEocd(file);
            if (eocd == null) {
                return null;
            }
            long centralDir = eocd.getInt(16) & 0xffffffffL;
            // The block ends with its size (8 bytes) and the 16-byte magic, right before the central directory.
            if (centralDir < 32) {
                return null;
            }
            ByteBuffer footer = read(file, centralDir - 24, 24);
            if (!BLOCK_MAGIC.equals(new String(footer.array(), 8, 16, StandardCharsets.US_ASCII))) {
                return null;
            }
            long blockSize = footer.getLong(0);
            // The pairs lie between the leading size field and the trailing size and magic.
            ByteBuffer pairs = read(file, centralDir - blockSize, (int) blockSize - 24);
            while (pairs.remaining() >= 12) {
                long pairSize = pairs.getLong();
                int id = pairs.getInt();
                int valueSize = (int) pairSize - 4;
                if (id == CHANNEL_ID) {
                    byte[] value = new byte[valueSize];
                    pairs.get(value);
                    return new String(value, StandardCharsets.UTF_8);
                }
                pairs.position(pairs.position() + valueSize);
            }
            return null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // The end of central directory record with its comment, searched from the end of the file.
    private static ByteBuffer findEocd(RandomAccessFile file) throws IOException {
        int tailSize = (int) Math.min(file.length(), EOCD_SIZE + 0xffff);
        ByteBuffer tail = read(file, file.length() - tailSize, tailSize);
        for (int pos = tailSize - EOCD_SIZE; pos >= 0; pos--) {
            if (tail.getInt(pos) == EOCD_MAGIC && (tail.getShort(pos + 20) & 0xffff) == tailSize - pos - EOCD_SIZE) {
                tail.position(pos);
                return tail.slice().order(ByteOrder.LITTLE_ENDIAN);
            }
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
