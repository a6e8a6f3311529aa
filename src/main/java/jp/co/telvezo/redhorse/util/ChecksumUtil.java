/*
 * Computes a SHA-256 checksum of a file or stream as a lowercase hex string. createChecksum opens
 * the file and hands the stream to readInputStreamToHash. That method reads it through a
 * DigestInputStream so the digest updates as bytes pass, then byteToString formats the result.
 * Exceptions are printed and turn the result into null.
 */
package jp.co.telvezo.redhorse.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * チェックサムに関するユーティリティクラス
 */
public class ChecksumUtil {

    /** ハッシュアルゴリズム */
    private static final String ALGORITHM = "SHA-256";

    /** ファイルの読み込みサイズ */
    private static final int BUFFER_SIZE = 256;

    /**
     * チェックサムを算出する。
     * @param file ファイル
     * @return チェックサム算出値 失敗時はnull
     */
    public static String createChecksum(File file){

        String checksum = null;
        FileInputStream fis = null;
        try {
            // When the file cannot be opened, the trace is printed, fis stays null and the method
            // returns null.
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fis != null) {
            checksum = readInputStreamToHash(fis);
        }
        return checksum;
    }

    /**
     * InputStreamのハッシュ値を算出する。
     * @param in
     * @return チェックサム算出値 失敗時はnull
     * */
    public static String readInputStreamToHash(InputStream in){

        int bufSize = BUFFER_SIZE;
        byte[] buf = new byte[bufSize];
        String checksum = null;
        MessageDigest md = null;
        DigestInputStream dis = null;
        try {
            try {
                md = MessageDigest.getInstance(ALGORITHM);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // Every byte read through dis is also fed into md, so simply draining the stream
            // computes the hash.
            dis = new DigestInputStream(in, md);
            // Reads up to 256 bytes per call until end of stream; the buffer contents themselves
            // are discarded.
            while (dis.read(buf, 0, bufSize) != -1) {
                //読み込んでいるのみだが、ハッシュ計算は続いている
            }
            checksum = byteToString(md.digest());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the DigestInputStream also closes the caller's stream, so it cannot be
                // reused afterwards.
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return checksum;
    }

    /**
     * Byte[]を16進数の文字列に変換する。
     *
     * @param hash
     * @return 16進数の文字列
     */
    public static String byteToString(byte[] hash) {
        StringBuilder sb = new StringBuilder();
        int len = hash.length;
        String zero = "0";
        for (int i = 0; i < len; i++) {
            // Bytes below 0x10 get a leading zero so each byte is always two characters, for
            // example 0x0a becomes "0a", and a SHA-256 digest becomes 64 characters. The & 0xff
            // turns a negative byte such as -1 into 255, giving "ff".
            if ((hash[i] & 0xff) < 0x10){
                sb.append(zero + Integer.toHexString((int) hash[i] & 0xff));
            }else {
                sb.append(Integer.toHexString(hash[i] & 0xff));
            }
        }
        return sb.toString();
    }
}
