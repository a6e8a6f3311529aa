/*
 * Copies and deletes whole directory trees, creates files and directories, parses extensions,
 * reads EXIF tags, and extracts and builds zip archives. copyDir walks the source tree, clearing
 * and recreating each destination entry through initialDir or initialFile before copyFile fills
 * it. Deletion goes through the recursive deleteFiles. The zip methods are instance methods, so
 * they need a FileUtils object, unlike the static helpers.
 */
package jp.co.telvezo.redhorse.util;

import android.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import okhttp3.internal.Util;

/**
 * ファイルに対するユーティリティクラス
 */
public class FileUtils {

    /**
     * ディレクトリの中身をコピーする。
     * ディレクトリ単位の場合は再帰的に行う。
     * @param from コピー元ディレクトリ
     * @param to コピー先ディレクトリ
     */
    public static boolean copyDir(File from, File to) {
        boolean result = true;
        // The loop stops at the first failure, leaving a partial copy, and returns the result of
        // the last entry processed.
        for(File f : from.listFiles()){
            File newTo = new File(to, f.getName());
            if(f.isDirectory()){
                // initialDir first deletes anything already at the destination, so existing
                // content is replaced, not merged.
                FileUtils.initialDir(newTo);
                result = FileUtils.copyDir(f, newTo);
            }else {
                FileUtils.initialFile(newTo);
                // initialFile leaves an empty file, which copyFile then overwrites.
                result = FileUtils.copyFile(f, newTo);
            }
            if(!result){
                break;
            }
        }
        return result;
    }

    /**
     * ファイルをコピーする。
     * @param from コピー元ファイル
     * @param to コピー先ファイル
     */
    public static boolean copyFile(File from, File to) {
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;
        boolean result = false;

        try {
            srcChannel = new FileInputStream(from).getChannel();
            dstChannel = new FileOutputStream(to).getChannel();
            // Copies from position 0 for the source's full size with a single transferTo call.
            srcChannel.transferTo(0, srcChannel.size(), dstChannel);
            // Both channels are closed before result is set, so a close failure reports false.
            // closeQuietly in finally covers earlier exceptions, and closing twice has no effect.
            srcChannel.close();
            dstChannel.close();
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Util.closeQuietly(srcChannel);
            Util.closeQuietly(dstChannel);
        }

        return result;
    }

    /**
     * ファイルの作成または初期化を行う。
     * @param to 対象ファイル
     */
    public static boolean initialFile(File to){
        // Whatever exists at the path, whether a file or a whole directory tree, is removed first,
        // so the result is a new empty file.
        deleteFiles(to);
        return createFile(to);
    }

    /**
     * ディレクトリの作成または初期化を行う。
     * @param to 対象ディレクトリ
     */
    public static boolean initialDir(File to){
        deleteFiles(to);
        return createDir(to);
    }

    /**
     * 拡張子を抽出する。
     * @param file
     */
    public static String getExtension(File file){
        String fileName = file.getName();
        // With no dot, lastIndexOf gives -1 and substring(0) returns the whole name. For example
        // "photo.jpg" gives "jpg", "README" gives "README", and "a.tar.gz" gives "gz".
        int index = fileName.lastIndexOf(".");
        return fileName.substring(index+1);
    }

    /**
     * ファイルまたはディレクトリを配下も含めて削除する（再帰的）
     * @param dir 削除対象
     */
    public static void deleteFiles(File dir) {
        // Children are removed first because File.delete removes only empty directories. The loop
        // repeats while the path still exists and stops when it cannot be deleted.
        while(dir.exists()){
            if(dir.isDirectory()){
                for(File f : dir.listFiles()){
                    deleteFiles(f);
                }
            }
            // Breaking when delete fails keeps the while loop from spinning forever on an
            // undeletable path.
            if(!dir.delete()){
                break;
            }
        }
    }

    /**
     * ディレクトリの作成
     * @param dir 作成するディレクトリ
     */
    public static boolean createDir(File dir) {
        if(dir.exists()){
            return true;
        }
        // mkdirs also creates any missing parent directories.
        return dir.mkdirs();
    }

    /**
     * ファイルの作成
     * @param file 作成するファイル
     */
    public static boolean createFile(File file) {

        boolean res = true;
        if(file.exists()) {
            return true;
        }
        try {
            // The parent directory is created first, because createNewFile fails when the parent
            // is missing.
            res = FileUtils.createDir(file.getParentFile());
            if(res){
                res = file.createNewFile();
            }
        }catch (IOException e){
            System.out.print(e.getMessage());
            return false;
        }
        return res;
    }

    /*
     * Exifの回転角度を取得
     */
    public static int getExifDegree(String fname_src) {
        int degree = 0;
        ExifInterface exifInterface;
        try {
            exifInterface = new ExifInterface(fname_src);
            // Maps the orientation tag to clockwise degrees. A missing tag defaults to NORMAL,
            // giving 0; mirrored or transposed orientations also give 0, as does an IOException.
            switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    degree = 0;
            }
        } catch (IOException e) {
        }
        return degree;
    }

    /**
     * Exifの撮影日付を取得
     * @param fname ファイル名
     * @return exifの日付 失敗時はnull
     */
    public static String getExifDateTimeOriginal(String fname) {
        String res = null;
        try {
            ExifInterface exifInterface = new ExifInterface(fname);
            // null when the tag is absent or the file cannot be read.
            res = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Exifのデジタル化日付を取得
     * @param fname ファイル名
     * @return exifの日付 失敗時はnull
     */
    public static String getExifDatetimeDigitized(String fname) {
        String res = null;
        try {
            ExifInterface exifInterface = new ExifInterface(fname);
            // null when the tag is absent or the file cannot be read.
            res = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Exifの日付を取得
     * @param fname ファイル名
     * @return exifの日付 失敗時はnull
     */
    public static String getExifDatetime(String fname) {
        String res = null;
        try {
            ExifInterface exifInterface = new ExifInterface(fname);
            // null when the tag is absent or the file cannot be read.
            res = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * アーカイブから指定ファイルを抜き出す
     * @param outDir 出力先ファイルのディレクトリ
     * @param fname 出力ファイル名
     * @param arcFile zipファイル
     */
    private File extractFileInArchive(File outDir, String fname, File arcFile) throws FileNotFoundException, IOException {

        if (!outDir.exists()) {
            outDir.mkdirs();
        }
        ZipFile zipFile = new ZipFile(arcFile);
        File outFile = new File(outDir, fname);
        byte[] r_buf = new byte[1024];
        int dataSize = 0;
        ZipEntry zipEntry = zipFile.getEntry(fname);
        if (zipEntry != null) {
            BufferedInputStream bufIn = new BufferedInputStream(zipFile.getInputStream(zipEntry));
            BufferedOutputStream bufOut = new BufferedOutputStream(new FileOutputStream(outFile));
            while ((dataSize = bufIn.read(r_buf)) != -1) {
                bufOut.write(r_buf, 0, dataSize);
            }
            bufOut.flush();
            bufOut.close();
            bufIn.close();
        }
        zipFile.close();
        return outFile;
    }

    // unzip用
    public void extractArchive(File targetDir, File arcFile) throws FileNotFoundException, IOException {
        targetDir.mkdirs();
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(arcFile));
        byte[] r_buf = new byte[1024];
        int dataSize = 0;
        BufferedOutputStream fOut = null;
        ZipEntry entry;
        try {
            while ((entry = zipIn.getNextEntry()) != null) {
                // Each entry name is resolved against targetDir; names may contain subdirectories.
                File outFile = new File(targetDir, entry.getName());
                // 展開先ディレクトリの外を指すエントリは展開しない
                if (!outFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                    zipIn.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                    zipIn.closeEntry();
                    continue;
                }
                // Parent directories are created because archives may list files without separate
                // directory entries.
                outFile.getParentFile().mkdirs();
                // fOut is replaced for each entry and closed before the next, so the finally block
                // only ever closes the last one.
                fOut = new BufferedOutputStream(new FileOutputStream(outFile));
                while ((dataSize = zipIn.read(r_buf)) != -1) {
                    fOut.write(r_buf, 0, dataSize);
                }
                fOut.flush();
                fOut.close();
                zipIn.closeEntry();
            }
            zipIn.close();
        } finally {
            Util.closeQuietly(fOut);
            Util.closeQuietly(zipIn);
        }
    }

    // zip用
    public void compressFolder(File dir, File bindir) throws FileNotFoundException, IOException {
        // The first parameter receives the archive, and bindir is the folder whose files are
        // packed.
        ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(dir));
        byte data[] = new byte[1024];
        try {
            for (File file : bindir.listFiles()) {
                // Only top-level regular files are packed, under their bare names, so the archive
                // is flat and subdirectories are skipped.
                if (file.isDirectory()) {
                    continue;
                }
                BufferedInputStream bufIn = new BufferedInputStream(new FileInputStream(file));
                try {
                    zipOut.putNextEntry(new ZipEntry(file.getName()));
                    int dataSize = 0;
                    while ((dataSize = bufIn.read(data)) != -1) {
                        zipOut.write(data, 0, dataSize);
                    }
                } finally {
                    // The input stream is closed even if writing fails; the entry is closed only
                    // after a successful write.
                    bufIn.close();
                }
                zipOut.closeEntry();
            }
        } finally {
            zipOut.close();
        }
    }
}
