/*
 * Buffers a one-shot input stream in memory so it can be read again. cacheInputStream drains and
 * closes the source, and getInputStream returns a fresh stream over the same bytes each time it is
 * called.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.exception.KDBizException;

/**
 * 导入文件流只能读一次：先缓存到内存，再按需多次取出。
 */
public class ImportStreamHelper {

    private static final int BUFFER_SIZE = 8192;

    /**
     * 把输入流读入内存；流为空时返回 null。读完后关闭输入流。
     */
    public static ByteArrayOutputStream cacheInputStream(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream in = inputStream) {
            int len;
            while ((len = in.read(buffer)) > -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return outputStream;
    }

    /**
     * 从缓存的内容取一个新的输入流
     */
    public static InputStream getInputStream(ByteArrayOutputStream outputStream) {
        // toByteArray copies the buffer on every call, so each returned stream is independent; a
        // null argument throws NullPointerException.
        return new ByteArrayInputStream(outputStream.toByteArray());
    }
}
