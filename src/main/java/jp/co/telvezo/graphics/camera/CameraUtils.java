/*
 * Static helpers for the android.hardware.Camera API: find a camera by facing, compute a preview
 * rotation from the sensor angle and the display rotation, switch the torch, and choose FPS
 * ranges, preview sizes and picture sizes from the lists a Camera.Parameters reports. The select
 * methods only write into the Parameters object they are given and never call
 * Camera.setParameters. turnOnLight and turnOffLight read and apply parameters themselves. Most
 * select methods sort the list they get from a Parameters getter in place before reading it.
 * saveJpegPicture writes captured JPEG bytes to a file and then stamps an EXIF orientation derived
 * from a degree value.
 */
package jp.co.telvezo.graphics.camera;

import android.hardware.Camera;
import android.media.ExifInterface;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds no state apart from TAG, so each call queries the camera service or the given objects
 * afresh.
 */
public class CameraUtils {

    private static final String TAG = CameraUtils.class.getSimpleName();

    public static int findFirstBackCameraId() {
        return findFirstCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static int findFirstFrontCameraId() {
        return findFirstCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Scans ids 0 to getNumberOfCameras()-1 in order and returns the first id whose facing
     * matches. It returns -1 when none matches or there are no cameras, and hasBackCamera and
     * hasFrontCamera test for that -1.
     */
    private static int findFirstCameraId(int facing) {
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = getInfo(i);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    public static boolean hasCamera() {
        return Camera.getNumberOfCameras() > 0;
    }

    public static boolean hasBackCamera() {
        return findFirstBackCameraId() >= 0;
    }

    public static boolean hasFrontCamera() {
        return findFirstFrontCameraId() >= 0;
    }

    /**
     * Expects an id from 0 to getNumberOfCameras()-1 and fills a new CameraInfo for it on each
     * call.
     */
    public static Camera.CameraInfo getInfo(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info;
    }

    /**
     * True only when the camera's facing is CAMERA_FACING_FRONT; a back camera gives false.
     */
    public static boolean isFacingCamera(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * The result always lies in 0..359 and combines the sensor mounting angle from
     * CameraInfo.orientation with the display rotation in degrees.
     */
    public static int getDisplayOrientation(int cameraId, WindowManager windowManager) {
        Camera.CameraInfo info = getInfo(cameraId);
        int degrees = displayRotationToDegrees(getDefaultDisplayRotation(windowManager));
        // Front camera: adds the two angles and negates the sum modulo 360. For example,
        // orientation 270 with the display at 90 degrees gives (360 - 0) % 360 = 0, and at 0
        // degrees gives 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // compensate the mirror
            return (360 - (info.orientation + degrees) % 360) % 360;
        }

        // Back camera: subtracts the display angle, adding 360 first so the operand of % is not
        // negative. For example, orientation 90 with the display at 270 degrees gives (90 - 270 +
        // 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    private static int getDefaultDisplayRotation(WindowManager windowManager) {
        return windowManager.getDefaultDisplay().getRotation();
    }

    public static boolean hasAutoFocus(Camera.Parameters parameters) {
        return parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * A null list of flash modes counts as no torch support.
     */
    public static boolean hasTorch(Camera.Parameters parameters) {
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        return supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public static boolean hasTorch(Camera camera) {
        List<String> supportedFlashModes = camera.getParameters().getSupportedFlashModes();
        return supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * Does nothing for a null camera or one without torch mode. It reads the camera's current
     * parameters, so other settings are kept, and changes only the flash mode.
     */
    public static void turnOnLight(Camera camera) {
        if (camera == null) {
            return;
        }
        if (!hasTorch(camera)) {
            return;
        }
        android.hardware.Camera.Parameters parameters = camera.getParameters();
        try {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // torch mode rejected: fall back to flash mode "on"
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            // The Parameters object still holds FLASH_MODE_TORCH from the rejected attempt, so the
            // mode is overwritten before applying again. An exception from this second call is not
            // caught.
            camera.setParameters(parameters);
        }
    }

    /**
     * Unlike turnOnLight, this sets FLASH_MODE_OFF without checking flash support first.
     */
    public static void turnOffLight(Camera camera) {
        if (camera == null) {
            return;
        }
        android.hardware.Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    /**
     * Takes the last range as returned, with no sorting, so it is the highest only if the list is
     * already ascending. Index 0 is used as the minimum and index 1 as the maximum, and an empty
     * list makes get throw.
     */
    public static void selectMaximumFpsRange(Camera.Parameters parameters) {
        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        int[] maxFpsRange = fpsRanges.get(fpsRanges.size() - 1);
        parameters.setPreviewFpsRange(maxFpsRange[0], maxFpsRange[1]);
    }

    /**
     * Picks the greatest supported range not above the key {minFps, maxFps} in the comparator's
     * order. Returns false when every range is above it. The supported list is sorted in place.
     */
    public static boolean selectMaximumFpsRangeLowerOrEquals(
            Camera.Parameters parameters,
            int maxFps, int minFps,
            Comparator<int[]> comparator
    ) {
        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();

        Collections.sort(fpsRanges, comparator);
        // The comparator must sort ascending for the search to work. With the default comparator,
        // maxFps is compared against each range's upper bound [1] and minFps against its lower
        // bound [0].
        int index = Collections.binarySearch(fpsRanges, new int[]{minFps, maxFps}, comparator);
        // binarySearch returns -(insertionPoint) - 1 for an absent key, so -1 means insertion
        // point 0: every range sorts above the key, or the list is empty.
        if (index == -1) {
            return false;
        }
        if (index < 0) {
            // For an absent key, -(index + 2) equals insertionPoint - 1, the greatest range below
            // the key. For example, ranges {15,15}, {15,30}, {30,30} with key {20,30} give -3, so
            // index 1 selects {15,30]. An exact match keeps its own index.
            index = -(index + 2);
        }

        int[] fpsRange = fpsRanges.get(index);
        parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        Log.d(TAG, String.format("set camera FPS range: %d - %d", fpsRange[0], fpsRange[1]));
        return true;
    }

    /**
     * The default order is by upper bound, then by lower bound, both ascending, using the plain
     * difference of the two values as the result.
     */
    public static boolean selectMaximumFpsRangeLowerOrEquals(
            Camera.Parameters parameters,
            int maxFps, int minFps
    ) {
        return selectMaximumFpsRangeLowerOrEquals(parameters, maxFps, minFps, new Comparator<int[]>() {
            @Override
            public int compare(int[] range1, int[] range2) {
                int a = range1[1];
                int b = range2[1];
                if (a == b) {
                    return range1[0] - range2[0];
                }
                return a - b;
            }
        });
    }

    /**
     * Sorts the supported list in place by area, largest first, and applies entry 0. Equal areas
     * keep their relative order because Collections.sort is stable, and an empty list makes get(0)
     * throw.
     */
    public static void selectMaximumPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size size1, Camera.Size size2) {
                int a = size1.width * size1.height;
                int b = size2.width * size2.height;

                if (a < b) {
                    return 1;
                }
                if (a > b) {
                    return -1;
                }
                return 0;
            }
        });
        Camera.Size size = sizes.get(0);
        parameters.setPreviewSize(size.width, size.height);
    }

    /**
     * Searches a copy of the sizes as {width, height} arrays, so the Parameters list is not
     * reordered. It uses the same binarySearch rule as the FPS variant: false when every size
     * sorts above {widthMax, heightMax} or there are none, otherwise the greatest size not above
     * it.
     */
    public static boolean selectMaximumPreviewSizeLowerOrEquals(
            Camera.Parameters parameters,
            int widthMax, int heightMax,
            Comparator<int[]> comparator
    ) {
        List<int[]> sizes = new ArrayList<>();
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            sizes.add(new int[]{size.width, size.height});
        }

        int[] selectedSize = new int[]{widthMax, heightMax};
        Collections.sort(sizes, comparator);
        int index = Collections.binarySearch(sizes, selectedSize, comparator);
        if (index == -1) {
            return false;
        }
        if (index < 0) {
            // For example, with the area comparator, sizes 320x240, 640x480 and 1280x720 and a
            // bound of 800x600 (area 480000) give insertion point 2. binarySearch returns -3, and
            // index 1 selects 640x480.
            index = -(index + 2);
        }
        selectedSize = sizes.get(index);
        parameters.setPreviewSize(selectedSize[0], selectedSize[1]);
        Log.d(TAG, String.format("set camera preview size: %d x %d", selectedSize[0], selectedSize[1]));
        return true;
    }

    /**
     * Only width times height is compared. An equal-area size counts as a match even if its sides
     * differ (640x480 for a 480x640 bound), and a bound of 200x1000 can select 320x240, whose
     * width is above 200.
     */
    public static boolean selectMaximumPreviewSizeLowerOrEquals(
            Camera.Parameters parameters,
            int width, int height
    ) {
        return selectMaximumPreviewSizeLowerOrEquals(parameters, width, height, new Comparator<int[]>() {
            @Override
            public int compare(int[] size1, int[] size2) {
                int a = size1[0] * size1[1];
                int b = size2[0] * size2[1];
                return a - b;
            }
        });
    }

    /**
     * Makes the same largest-area-first choice as selectMaximumPreviewSize, applied to picture
     * sizes and setPictureSize.
     */
    public static void selectMaximumPictureSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size size1, Camera.Size size2) {
                int a = size1.width * size1.height;
                int b = size2.width * size2.height;

                if (a < b) {
                    return 1;
                }
                if (a > b) {
                    return -1;
                }
                return 0;
            }
        });
        Camera.Size size = sizes.get(0);
        parameters.setPictureSize(size.width, size.height);
    }

    /**
     * Writes the bytes over an existing file or into a newly created one, then opens the path with
     * ExifInterface to set TAG_ORIENTATION. Returns true only when both steps finish. An
     * IOException is printed and gives false, as does createNewFile returning false.
     */
    public static boolean saveJpegPicture(File imgfile, int orientation, byte[] bytes) {
        FileOutputStream fos = null;
        try {
            if (imgfile.exists() || imgfile.createNewFile()) {
                fos = new FileOutputStream(imgfile);
                fos.write(bytes);
                // Closed before ExifInterface opens the same path. The finally block may close it
                // a second time, which has no effect on an already closed FileOutputStream.
                fos.close();

                ExifInterface exifInterface = new ExifInterface(imgfile.getAbsolutePath());
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(getExifRotation(orientation)));
                exifInterface.saveAttributes();

                return true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Maps a Surface.ROTATION_* constant to degrees; any other value gives 0.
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

    /**
     * Maps 0, 90, 180 or 270 degrees to the matching EXIF orientation. Any other value, such as 45
     * or -90, gives ORIENTATION_NORMAL.
     */
    private static int getExifRotation(int rotation) {
        switch (rotation) {
            case 0:
                return ExifInterface.ORIENTATION_NORMAL;
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
        }
        return ExifInterface.ORIENTATION_NORMAL;
    }
}
