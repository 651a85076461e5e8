package com.xiaomi.hyper.aiphoto.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流工具类
 */
public abstract class StreamUtils {

    /**
     * 将流转换为字节数组输出到 ByteArrayOutputStream
     *
     * @param inputStream 输入流
     * @return ByteArrayOutputStream
     * @throws IOException 若转换过程中发生 IO 异常
     */
    public static ByteArrayOutputStream toByteArrayOutputStream(InputStream inputStream) throws IOException {
        //使用 ByteArrayOutputStream
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        //定义读写缓存大小 512 字节
        byte[] byteData = new byte[512];
        //已读取字节长度
        int len = 0;
        // Reads at most 512 bytes per call until read returns -1. The stream is not closed here,
        // so the caller still owns it.
        while ((len = inputStream.read(byteData)) != -1) {
            outputStream.write(byteData, 0, len);
        }
        return outputStream;
    }

    /**
     * 将流转换为 String
     *
     * @param inputStream 输入流
     * @return 流字符串
     * @throws IOException 若转换过程中发生 IO 异常
     */
    public static String toString(InputStream inputStream) throws IOException {
        // The whole stream is held in memory, and toString decodes it with the platform default
        // charset.
        ByteArrayOutputStream outputStream = toByteArrayOutputStream(inputStream);
        return null != outputStream ? outputStream.toString() : null;
    }

}
