/*
 * Compresses text to GZIP bytes and back, always encoding and decoding the text as UTF-8. It can
 * also wrap the compressed bytes in Base64 so they can be stored as a string. zipAndBase64 calls
 * compress and then encodes. unZipAndBase64 decodes and then decompresses through
 * uncompressToString, so for non-empty text the two string methods undo each other. Any
 * IOException is rethrown as an IllegalStateException.
 */
package kd.epm.eb.common.spread.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP 压缩与解压，文本按 UTF-8 处理。
 */
public class GZIPUtils {

    /**
     * The protected constructor blocks plain instantiation but still allows subclassing. All
     * methods are static.
     */
    protected GZIPUtils() {
    }

    /**
     * 压缩文本的 UTF-8 字节；null 或空文本返回 null。
     */
    public static byte[] compress(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the GZIP stream before toByteArray runs. Closing writes the
        // GZIP trailer, so reading out the bytes any earlier would give incomplete data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("gzip compress failed", e);
        }
        return out.toByteArray();
    }

    /**
     * 解压 GZIP 数据；null 或空数据返回 null。
     */
    public static byte[] uncompress(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream ungzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            // Each read returns at most 4096 bytes, so an output of 10,000 bytes needs at least
            // three reads.
            byte[] buffer = new byte[4096];
            int n;
            // The loop tests >= 0 rather than > 0. A zero-byte read keeps looping, and only -1 at
            // end of stream stops it.
            while ((n = ungzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new IllegalStateException("gzip uncompress failed", e);
        }
        return out.toByteArray();
    }

    /**
     * 解压为 UTF-8 文本；null 或空数据返回 null。
     */
    public static String uncompressToString(byte[] bytes) {
        byte[] data = uncompress(bytes);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * 解压为 UTF-8 文本，参数须为 byte[]（如从缓存反序列化所得）。
     */
    public static String uncompressToString(Object bytes) {
        // Casts without checking the type. Anything other than a byte[] or null throws
        // ClassCastException, while null returns null.
        return uncompressToString((byte[]) bytes);
    }

    /**
     * 压缩后再做 Base64 编码；null 或空文本原样返回。
     */
    public static String zipAndBase64(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        // compress cannot return null here, because null and empty text were already returned
        // above.
        return Base64.getEncoder().encodeToString(compress(str));
    }

    /**
     * Base64 解码后再解压，{@link #zipAndBase64} 的逆操作；null 或空文本原样返回。
     */
    public static String unZipAndBase64(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        // Text that is not valid Base64 fails in the decoder with IllegalArgumentException. Valid
        // Base64 that is not GZIP data fails inside uncompress with IllegalStateException.
        return uncompressToString(Base64.getDecoder().decode(str));
    }
}
