/*
 * Holds one image as a grey OpenCV Mat together with the keypoints and descriptors computed from
 * it by the detector and extractor passed in. Both constructors prepare the Mat and then call
 * init, which converts the image to grey, detects keypoints and computes descriptors, in that
 * order.
 */
package jp.co.telvezo.redhorse.opencv;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.features2d.DescriptorExtractor;
import org.opencv.features2d.FeatureDetector;
import org.opencv.imgproc.Imgproc;

public class ImageData {
    private String mTag;
    private Mat mImg;
    private Mat mDescriptor;
    private MatOfKeyPoint mKeyPoint;

    /**
     * コンストラクタ.
     */
    public ImageData(final String tag, Bitmap bitmap, FeatureDetector detector, DescriptorExtractor extractor) {
        mImg = null;
        mKeyPoint = null;
        mDescriptor = null;
        mTag = tag;
        mImg = new Mat();

        // The bitmap is copied into a new Mat, so later changes to the bitmap do not reach this
        // image.
        Utils.bitmapToMat(bitmap, mImg);
        mImg.convertTo(mImg, 0);
        mDescriptor = new Mat();
        mKeyPoint = new MatOfKeyPoint();
        init(detector, extractor);
    }

    /**
     * コンストラクタ.
     */
    public ImageData(final String tag, Mat mat, FeatureDetector detector, DescriptorExtractor extractor) {
        mKeyPoint = null;
        mDescriptor = null;
        mTag = tag;
        // The given Mat object itself is stored and then converted to grey in place by init, so
        // the caller's Mat object changes too.
        mImg = mat;
        mDescriptor = new Mat();
        mKeyPoint = new MatOfKeyPoint();
        init(detector, extractor);
    }

    /**
     * mTagを取得します.
     */
    public String getTag() {
        return mTag;
    }

    /**
     * mImgを取得します.
     */
    public Mat getImg() {
        return mImg;
    }

    /**
     * 画像を設定します.
     */
    public void setImg(Mat img) {
        // Replaces only the image; the keypoints and descriptors still describe the earlier image
        // until init is called again.
        mImg = img;
    }


    /**
     * mDescriptorを取得します.
     */
    public Mat getDescriptor() {
        return mDescriptor;
    }

    /**
     * mKeyPointを取得します.
     */
    public MatOfKeyPoint getKeyPoints() {
        return mKeyPoint;
    }

    /**
     * 特徴量取得.
     */
    public void init(FeatureDetector detector, DescriptorExtractor extractor) {
        // Each descriptor row belongs to one detected keypoint, so an image without keypoints
        // leaves the descriptor Mat empty.
        Imgproc.cvtColor(mImg, mImg, Imgproc.COLOR_RGB2GRAY);
        detector.detect(mImg, mKeyPoint);
        extractor.compute(mImg, mKeyPoint, mDescriptor);
    }
}
