/*
 * Static helpers for a UVC camera, working on an ExternalCameraParameter. Torch and FPS selection
 * report no support, and auto focus comes from the flag stored in the parameter object. Preview
 * size selection sorts the parameter's own size list in place and writes the chosen size back
 * through setPreviewSize. The display orientation depends only on the display rotation.
 */
package jp.co.telvezo.graphics.externalcamera;

import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExternalCameraUtils {

    private static final String TAG = ExternalCameraUtils.class.getSimpleName();

    /**
     * Negates the display rotation modulo 360: 0 stays 0, 90 becomes 270 and 270 becomes 90.
     */
    public static int getDisplayOrientation(WindowManager windowManager) {
        int degrees = displayRotationToDegrees(getDefaultDisplayRotation(windowManager));
        return (360 - degrees) % 360;
    }

    public static boolean hasTorch(ExternalCameraParameter parameter) {
        // サポートしていない
        return false;
    }

    public static boolean hasAutoFocus(ExternalCameraParameter parameter) {
        return parameter.getHasAutoFocus();
    }

    /**
     * Sorts largest area first and takes entry 0, so an empty size list makes get(0) throw. The
     * parameter's list keeps this order afterwards.
     */
    public static void selectMaximumPreviewSize(ExternalCameraParameter parameter) {
        List<Pair<Integer, Integer>> sizes = parameter.getSupportPreviewSizeList();
        Collections.sort(sizes, createPreviewSizeComparator());
        Pair<Integer, Integer> max = sizes.get(0);

        parameter.setPreviewSize(max.first, max.second);
    }

    public static void selectMaximumFpsRange(ExternalCameraParameter parameter) {
        // サポートしていない
    }

    public static boolean selectMaximumFpsRangeLowerOrEquals(
            ExternalCameraParameter parameter,
            int maxFps, int minFps,
            Comparator<int[]> comparator
    ) {
        // サポートしていない
        return false;
    }

    public static boolean selectMaximumFpsRangeLowerOrEquals(
            ExternalCameraParameter parameter,
            int maxFps, int minFps) {
        // サポートしていない
        return false;
    }

    /**
     * binarySearch needs the comparator to order sizes ascending. A result of -1 means every size
     * sorts above the bound or there are none, and the method returns false. Otherwise -(index +
     * 2) turns the insertion point into the greatest size below the bound.
     */
    public static boolean selectMaximumPreviewSizeLowerOrEquals(
            ExternalCameraParameter parameter,
            int widthMax, int heightMax,
            Comparator<Pair<Integer, Integer>> comparator
    ) {
        List<Pair<Integer, Integer>> sizes = parameter.getSupportPreviewSizeList();

        Pair<Integer, Integer> selectedSize = new Pair<>(widthMax, heightMax);
        Collections.sort(sizes, comparator);
        int index = Collections.binarySearch(sizes, selectedSize, comparator);
        if (index ==  -1) {
            return false;
        }
        if (index < 0) {
            // For example, sizes 320x240, 640x480 and 1280x720 with a 1024x768 bound (area 786432)
            // give insertion point 2. binarySearch returns -3, and index 1 selects 640x480.
            index = -(index + 2);
        }
        selectedSize = sizes.get(index);

        parameter.setPreviewSize(selectedSize.first, selectedSize.second);
        Log.d(TAG, String.format("set camera preview size: %d x %d", selectedSize.first, selectedSize.second));
        return true;
    }

    /**
     * Only area is compared. An equal-area size with different sides counts as a match, and a
     * 200x1000 bound can select 320x240 even though 320 is above 200.
     */
    public static boolean selectMaximumPreviewSizeLowerOrEquals(
            ExternalCameraParameter parameter,
            int widthMax, int heightMax
    ) {
        // the search expects sizes in ascending order of area
        return selectMaximumPreviewSizeLowerOrEquals(parameter, widthMax, heightMax,
                Collections.reverseOrder(createPreviewSizeComparator()));
    }

    private static int getDefaultDisplayRotation(WindowManager windowManager) {
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * Orders sizes by width times height, largest first. selectMaximumPreviewSize uses it as is,
     * and the bounded search uses it reversed.
     */
    private static Comparator<Pair<Integer, Integer>> createPreviewSizeComparator() {
        return new Comparator<Pair<Integer, Integer>>() {
            @Override
            public int compare(Pair<Integer, Integer> size1, Pair<Integer, Integer> size2) {
                int a = calculateArea(size1);
                int b = calculateArea(size2);

                if (a < b) {
                    return 1;
                }
                if (a > b) {
                    return -1;
                }
                return 0;
            }
        };
    }

    private static int calculateArea(Pair<Integer, Integer> data) {
        return data.first * data.second;
    }

    /**
     * Any value other than the four Surface constants gives 0 degrees.
     */
    private static int displayRotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }
}
