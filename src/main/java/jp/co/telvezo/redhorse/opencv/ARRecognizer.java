/*
 * Detects an AR marker in camera frames by ORB feature matching against reference images loaded
 * from assets at construction. Each frame is scaled down, converted to a Mat and handed to a
 * coordinating thread. That thread splits the frame into four quarters and runs one matching
 * thread per quarter, and any quarter that matches sets a shared flag. Once all quarters finish, a
 * 2 second hold keeps a positive result alive after the last real hit, and the outcome goes to the
 * callback. recognizeOnThread starts no new pass while the previous one is still alive.
 */
package jp.co.telvezo.redhorse.opencv;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import jp.co.telvezo.ocam.CameraUtils;
import jp.co.telvezo.redhorse.smarteyeglass.Constants;

import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.DMatch;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.Size;
import org.opencv.features2d.DescriptorExtractor;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.FeatureDetector;

public class ARRecognizer {

    private static final String TAG = ARRecognizer.class.getSimpleName();
    /**
     * Each frame is scaled by this factor on both axes before matching; e.g. a 640x480 frame
     * becomes 512x384.
     */
    private static final float BITMAP_REDUCTION_RATIO = 0.8f;
    /**
     * Milliseconds during which a pass without a hit is still reported as a hit after the last
     * successful pass.
     */
    private static final int DETECTION_DURATION_TIME = 2000;
    /**
     * Quarter ids passed to recognize; any other value falls to the default case and scans the
     * whole frame.
     */
    private static final int TRIMMING_AREA_UPPER_LEFT = 0;
    private static final int TRIMMING_AREA_UPPER_RIGHT = 1;
    private static final int TRIMMING_AREA_LOWER_LEFT = 2;
    private static final int TRIMMING_AREA_LOWER_RIGHT = 3;

    public interface ILimitTargetCallback {
        void onRecognized(boolean result);
    }

    public interface ICallback {
        void onRecognized(boolean result);
    }

    private Context mContext;

    private ICallback mCallback;

    private FeatureDetector detector;
    private DescriptorExtractor descriptor;
    private DescriptorMatcher matcher;
    /**
     * Reference images with their keypoints and descriptors computed once by the constructor, then
     * reused for every frame.
     */
    private List<ImageData> srcImageList;
    /**
     * Current coordinating thread; a new pass starts only when this is null or no longer alive.
     */
    private RecognizeThreads mThreads;

    /**
     * Pairs of tag and asset name: index 1 is the asset file opened, index 0 becomes the ImageData
     * tag.
     */
    private String[][] srcImg = {
            {"armark", "armark.png"},
    };

    // タイマー情報
    private Date mDurationDate;

    /**
     * Shared result of a pass: reset before it starts, set true by any quarter thread that finds a
     * match, and possibly forced true by the hold timer.
     */
    private boolean isRecognize;

    public ARRecognizer(Context context, ICallback callback) {
        mCallback = null;
        mContext = context;
        srcImageList = new ArrayList<>();
        mCallback = callback;
        isRecognize = false;

        try {
            // An asset read failure is only printed, so the recognizer still exists with whatever
            // reference images were loaded before the failure.
            initializeOpenCVDependencies();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * OpenCVの検出器を初期化し、元画像を読み込む.
     */
    private void initializeOpenCVDependencies() throws IOException {

        // ORB produces binary descriptors, which is why the matcher compares them by Hamming
        // distance.
        detector = FeatureDetector.create(FeatureDetector.ORB);
        descriptor = DescriptorExtractor.create(DescriptorExtractor.ORB);
        matcher = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING);

        // タイマー生成
        mDurationDate = new java.util.Date();

        // 画像の読み込み
        AssetManager assetManager = mContext.getAssets();
        for (String[] src : srcImg) {
            InputStream inputStream = assetManager.open(src[1]);
            Bitmap bmp = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            srcImageList.add(new ImageData(src[0], bmp, detector, descriptor));
        }
    }

    /**
     * Entry point for each camera frame. A frame that arrives while a pass is still running is
     * scaled and converted but then not used, so the callback fires once per completed pass.
     */
    public void recognizeOnThread(Bitmap bitmap) {
        if (bitmap.isRecycled())
            return;

        Matrix mtx = new Matrix();
        mtx.preScale(BITMAP_REDUCTION_RATIO, BITMAP_REDUCTION_RATIO);
        Bitmap bitmapScale = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);

        Mat inputMat = new Mat();
        Utils.bitmapToMat(bitmapScale, inputMat);

        // AR マーカー認識
        if (mThreads == null || !mThreads.isAlive()) {
            isRecognize = false;
            mThreads = new RecognizeThreads(inputMat);
            mThreads.start();
        }
    }

    /**
     * Matches one quarter of the frame against every reference image and sets isRecognize on the
     * first hit; it never sets it false. Example: for a 512x384 frame and UPPER_RIGHT, startX
     * becomes 256 and height 192, so the submat covers rows 0 to 192 and columns 256 to 512.
     */
    private void recognize(Mat inputMat, int trimmingArea) {
        int width = inputMat.cols();
        int height = inputMat.rows();
        int startX = 0;
        int startY = 0;

        switch (trimmingArea) {
            case TRIMMING_AREA_UPPER_LEFT:
                width = width / 2;
                height = height / 2;
                break;
            case TRIMMING_AREA_UPPER_RIGHT:
                startX = width / 2;
                height = height / 2;
                break;
            case TRIMMING_AREA_LOWER_LEFT:
                width = width / 2;
                startY = height / 2;
                break;
            case TRIMMING_AREA_LOWER_RIGHT:
                startX = width / 2;
                startY = height / 2;
                break;
            default:
                break;
        }

        // submat takes the row range first, then the column range; width and height here hold end
        // positions, not sizes.
        Mat subMat = inputMat.submat(startY, height, startX, width);

        // Building the ImageData turns this quarter grey and computes its keypoints and
        // descriptors with the same detector and extractor as the references.
        ImageData frameData = new ImageData("dist", subMat, detector, descriptor);
        MatOfDMatch matches;

        Size cameraSize = frameData.getDescriptor().size();
        // Empty descriptors mean no keypoints were found in this quarter, so there is nothing to
        // match and the flag is left unchanged.
        if (cameraSize.width == 0.0f || cameraSize.height == 0.0f) {
            return;
        }

        for (ImageData src : srcImageList) {
            matches = new MatOfDMatch();

            // Matching runs only when the reference and the quarter have the same Mat type; a type
            // mismatch or a matcher exception skips that reference.
            if (src.getImg().type() == frameData.getImg().type()) {
                try {
                    matcher.match(src.getDescriptor(), frameData.getDescriptor(), matches);
                } catch (CvException e) {
                    Log.w(TAG, "matcher error", e);
                    continue;
                }
            } else {
                continue;
            }

            // The minimum starts at 100, so if every distance exceeds 100 it stays 100 and the
            // filter below keeps only matches up to 140.
            Double distanceMin = 100.0;
            Double distanceMax = 0.0;
            LinkedList<DMatch> goodMatches = new LinkedList<>();

            List<DMatch> matchesList = matches.toList();

            for (DMatch match : matchesList) {
                Double distance = (double) match.distance;
                if (distance < distanceMin) {
                    distanceMin = distance;
                }
                if (distance > distanceMax) {
                    distanceMax = distance;
                }
            }

            for (int i = 0; i < matchesList.size(); i++) {
                // Keeps matches within 1.4 times the best distance; e.g. with a best distance of
                // 20, matches up to 28 are kept.
                if (matchesList.get(i).distance <= distanceMin * 1.4) {
                    goodMatches.addLast(matchesList.get(i));
                }
            }

            double distanceAverage = 0.0;
            for (DMatch match : goodMatches) {
                distanceAverage += match.distance;
            }

            // If no match survived, this is zero divided by zero, which gives NaN; NaN fails every
            // threshold comparison below, so that reference does not count.
            distanceAverage /= goodMatches.size();

            // 選択中のカメラごとに判定基準を切り替える
            if (CameraUtils.getSelectedCamera(mContext) == Constants.SMART_EYEGLASS) {
                // With the smart eyeglass camera selected, a hit needs at least 50 kept matches
                // whose average distance is at least 98.
                if (goodMatches.size() >= 50 && distanceAverage >= 98.0) {
                    isRecognize = true;
                    return;
                }
            } else {
                // With any other camera, a single kept match is enough if the average distance is
                // at most 25.
                if (goodMatches.size() >= 1 && distanceAverage <= 25.0) {
                    isRecognize = true;
                    return;
                }
            }
        }
    }

    /**
     * Runs recognize for one fixed quarter of a frame that all four threads share.
     */
    private class RecognizeThread extends Thread {

        private Mat mInputMat;
        private int mAreaNumber;

        private RecognizeThread(Mat mat, int areaNumber) {
            mInputMat = mat;
            mAreaNumber = areaNumber;
        }

        @Override
        public void run() {
            recognize(mInputMat, mAreaNumber);
        }
    }

    /**
     * Coordinates one pass: it runs the four quarter threads in parallel, waits for them, applies
     * the hold timer and calls the callback on this worker thread.
     */
    private class RecognizeThreads extends Thread {

        private Mat mInputMat;

        private RecognizeThreads(Mat mat) {
            mInputMat = mat;
        }

        @Override
        public void run() {
            // All four threads read the same input Mat, each through its own submat of one
            // quarter.
            RecognizeThread threadUpperLeft = new RecognizeThread(mInputMat, TRIMMING_AREA_UPPER_LEFT);
            RecognizeThread threadUpperRight = new RecognizeThread(mInputMat, TRIMMING_AREA_UPPER_RIGHT);
            RecognizeThread threadLowerLeft = new RecognizeThread(mInputMat, TRIMMING_AREA_LOWER_LEFT);
            RecognizeThread threadLowerRight = new RecognizeThread(mInputMat, TRIMMING_AREA_LOWER_RIGHT);

            threadUpperLeft.start();
            threadUpperRight.start();
            threadLowerLeft.start();
            threadLowerRight.start();

            // If a join is interrupted, the remaining threads may still be running when the result
            // is read below.
            try {
                threadUpperLeft.join();
                threadUpperRight.join();
                threadLowerLeft.join();
                threadLowerRight.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Date nowDate = new Date();

            // A hit moves the deadline to now plus 2000 ms, and a miss before that deadline is
            // reported as a hit. E.g. a hit at 0 s followed by misses at 1.5 s and 2.5 s reports
            // true, true, false. Before any hit, the deadline is the construction time, so no pass
            // is forced true.
            if (isRecognize) {
                mDurationDate = new java.util.Date(System.currentTimeMillis() + DETECTION_DURATION_TIME);
            } else {
                if (nowDate.before(mDurationDate)) {
                    isRecognize = true;
                }
            }

            if (mCallback != null) {
                mCallback.onRecognized(isRecognize);
            }
        }
    }

}
