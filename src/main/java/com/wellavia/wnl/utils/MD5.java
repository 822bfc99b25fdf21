/*
 * Computes the lowercase hex MD5 of a file by feeding 1 KB chunks to MessageDigest, and
 * DownloadFile compares the result with an expected checksum. getFileMD5 returns null when the
 * path is not a regular file or reading fails.
 */
package com.wellavia.wnl.utils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class MD5 {

    public static String getFileMD5(String strFileName) {
        File file = new File(strFileName);
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int nReadLen = 0;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((nReadLen = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, nReadLen);
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
        return bytesToHexString(digest.digest());
    }

    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and then "ff"; a
            // value such as 0x0a gives "a" and is padded to "0a", which makes the 16-byte digest
            // 32 characters long.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }


}
