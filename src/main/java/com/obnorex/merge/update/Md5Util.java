/*
 * Computes a file's MD5 by mapping the whole file into memory and returns it as 32 uppercase hex
 * characters. It returns null on any failure, such as a missing file.
 */
package com.obnorex.merge.update;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Locale;

public final class Md5Util {
    /**
     * 计算文件的MD5值
     *
     * @param filePath 文件全路径
     * @return 该文件MD5值的String
     */
    public static String computeMd5(String filePath) {
        File file=new File(filePath);
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The mapping covers the file from byte 0 to file.length(), so the whole file is
            // hashed in one update.
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(byteBuffer);
            return toHex(messageDigest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Reached only after an exception, so callers must expect null.
        return null;
    }

    /**
     * byte转hex
     */
    public static String toHex(byte[] bytes) {
        StringBuffer md5str = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // toHexString drops leading zeros, so byte 0x0A gives "a" and is padded to "0a"; every
            // byte becomes exactly two characters.
            if (Integer.toHexString(0xFF & bytes[i]).length() == 1) {
                md5str.append("0").append(
                        Integer.toHexString(0xFF & bytes[i]));
            }else {
                md5str.append(Integer.toHexString(0xFF & bytes[i]));
            }
        }
        // The result is uppercased with the default locale; callers compare it with
        // equalsIgnoreCase, so case is not significant.
        return md5str.toString().toUpperCase(Locale.getDefault());
    }
}
