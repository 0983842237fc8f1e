/*
 * Drains an input stream into one UTF-8 string and closes the stream in every case, even when
 * reading or decoding throws.
 */
package cn.lanriza.foundation.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {

    /**
     * 读取流的全部内容（UTF-8），读完后关闭流
     */
    public static String readFromStream(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding runs once over all the collected bytes, so a multi-byte character split
            // across two reads still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }
}
