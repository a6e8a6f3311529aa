/*
 * Background loader that produces an upright copy of a JPEG. It reads the EXIF rotation of the
 * source image. If the rotation is positive, it decodes the image, rotates it and re-encodes it to
 * the destination; otherwise it copies the file with FileUtils.copyFile. Both paths come from the
 * Bundle, and the Boolean result reports whether the output was written.
 */
package jp.co.telvezo.redhorse.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.co.telvezo.redhorse.gadget.CustomLoader;
import jp.co.telvezo.redhorse.util.FileUtils;

public class ExifJpgRotateLoader extends CustomLoader<Boolean> {
    private static final String TAG = ExifJpgRotateLoader.class.getName();

    private final String _srcFilePath;
    private final String _dstFilePath;

    public static final String BUNDLE_KEY_SRC_PATH = "src_path";
    public static final String BUNDLE_KEY_DST_PATH = "dst_path";

    public ExifJpgRotateLoader(Context context, Bundle args) {
        super(context);
        this._srcFilePath = args.getString(BUNDLE_KEY_SRC_PATH);
        this._dstFilePath = args.getString(BUNDLE_KEY_DST_PATH);

        File dstFile = new File(_dstFilePath);
        // The destination file is prepared here at construction, on the calling thread, before
        // loadInBackground runs.
        FileUtils.initialFile(dstFile);
    }

    @Override
    public Boolean loadInBackground() {
        int degree = FileUtils.getExifDegree(_srcFilePath);
        Boolean isSuccess = false;
        OutputStream os = null;
        Bitmap original = null;
        Bitmap rotated = null;
        // Zero or any negative value means no rotation is applied, so the else branch copies the
        // file instead of re-encoding it.
        if(degree > 0) {
            try {
                Matrix m = new Matrix();
                m.postRotate(degree);
                original = BitmapFactory.decodeFile(_srcFilePath);
                // Rotates the whole bitmap by degree, with filtering. For 90, a 400x300 image
                // comes out as 300x400.
                rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), m, true);
                os = new FileOutputStream(_dstFilePath);
                // Quality 100 is the highest JPEG setting. A false return is turned into an
                // exception so the catch block removes the partial file.
                if(!rotated.compress(Bitmap.CompressFormat.JPEG, 100, os)) {
                    throw new IOException("jpeg compress failed");
                }
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "rotated save failed!");
                File file = new File(_dstFilePath);
                // Deletes the partly written destination so a failed rotation leaves no broken
                // output behind.
                FileUtils.deleteFiles(file);
                isSuccess = false;
            } finally {
                if(os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
                // Both bitmaps are recycled here, after success or failure, to release their pixel
                // memory at once.
                if(original != null){
                    original.recycle();
                }
                if(rotated != null) {
                    rotated.recycle();
                }
            }
        }
        else{
            File srcFile = new File(_srcFilePath);
            File dstFile = new File(_dstFilePath);
            isSuccess = FileUtils.copyFile(srcFile, dstFile);
        }
        return isSuccess;
    }
}
