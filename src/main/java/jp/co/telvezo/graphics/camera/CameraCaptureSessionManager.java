/*
 * Routes camera operations, each keyed by a camera uuid, to one of two capture sessions. Front (0)
 * and back (1) cameras go to the internal session, and external (2) cameras go to the external
 * one. A uuid-to-CameraCapability map, guarded by a lock object, is filled at construction from
 * the platform Camera list and then changed by the USB listener as devices attach and detach. The
 * constructor builds one GpuContext, shared by both sessions, and initialises each session with
 * it. Each per-camera call looks up the uuid's facing, picks the session and forwards the call,
 * returning -1, false or null when no session matches.
 */
package jp.co.telvezo.graphics.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.telvezo.graphics.gpu.GpuContext;
import jp.co.telvezo.graphics.gpu.GpuRenderCallback;
import jp.co.telvezo.redhorse.sdk.ExternalCameraCaptureSession;

public class CameraCaptureSessionManager implements ICameraCaptureSessionManager {
  private static final String TAG = CameraCaptureSessionManager.class.getSimpleName();
  private ICameraCaptureSessionBase mInternalCameraCaptureSession;
  private ICameraCaptureSessionBase mExternalCameraCaptureSession;
  /**
   * Held around most reads and writes of the capability map; the construction path swaps in a
   * fresh lock object before it creates the map.
   */
  private Object mCameraCapabilityMapLock = new Object();
  /**
   * Keyed by capability uuid; holds platform cameras enumerated at construction and USB cameras
   * added by onAttach.
   */
  private Map<String, CameraCapability> mCameraCapabilityMap;
  private GpuContext mGpuContext;

  private ExternalCameraCaptureSession.DbgCallback _cb;
  public void setDbgCallback(ExternalCameraCaptureSession.DbgCallback cb) {
    _cb = cb;
  }

  /**
   * With no external session, every uuid whose facing is 2 resolves to null, so calls for USB
   * cameras return -1.
   */
  public CameraCaptureSessionManager(ICameraCaptureSessionBase internal) {
    CameraCaptureSessionManagerImpl(internal, null);
  }

  public CameraCaptureSessionManager(ICameraCaptureSessionBase internal,
                                     ICameraCaptureSessionBase external) {
    CameraCaptureSessionManagerImpl(internal, external);
  }

  /**
   * An ordinary public method shared by both constructors; each run replaces the map and creates a
   * new GpuContext, dropping any USB entries added earlier.
   */
  public void CameraCaptureSessionManagerImpl(ICameraCaptureSessionBase internal,
                              ICameraCaptureSessionBase external) {
    mInternalCameraCaptureSession = internal;
    mExternalCameraCaptureSession = external;
    mCameraCapabilityMapLock = new Object();
    mCameraCapabilityMap = new HashMap<>();

    // Platform cameras are listed only when the internal session is an
    // InternalCameraCaptureSession; with any other implementation the map stays empty until a USB
    // camera attaches. A repeated uuid overwrites the earlier entry.
    if (mInternalCameraCaptureSession instanceof InternalCameraCaptureSession) {
      for (int i = 0, n = Camera.getNumberOfCameras(); i < n; i++) {
        Camera.CameraInfo info = CameraUtils.getInfo(i);
        CameraCapability capability = new CameraCapability(i, info);
        synchronized (mCameraCapabilityMapLock) {
          mCameraCapabilityMap.put(capability.getCameraUuid(), capability);
        }
      }
    }

    // API level 18 or later asks for major version 3; older levels pass 0.
    final int majorVersion = (Build.VERSION.SDK_INT >= 18) ? 3 : 0;
    mGpuContext = new GpuContext(null, majorVersion);

    // The internal session gets null in place of a USB listener, since only the external session
    // reports device events.
    if (mInternalCameraCaptureSession != null)
      mInternalCameraCaptureSession.init(null, mGpuContext);

    // The listener field is an instance initializer, so it has already run and is non-null here
    // even though it is declared further down.
    if (mExternalCameraCaptureSession != null)
      mExternalCameraCaptureSession.init(mUsbDeviceConnectionListener, mGpuContext);
  }

  /**
   * Releases the shared GPU context before quitting the sessions, and leaves the capability map
   * untouched, so hasCamera can still report true afterwards. When both sessions exist the
   * external quit result overwrites the internal one, so an internal failure is not returned.
   */
  @Override
  public int destroy() {
    Log.d(TAG, "destroy");

    int result = 0;

    if (mGpuContext != null) {
      mGpuContext.release();
      mGpuContext = null;
    }

    if (mInternalCameraCaptureSession != null) {
      result = mInternalCameraCaptureSession.quit();
    }

    if (mExternalCameraCaptureSession != null) {
      result = mExternalCameraCaptureSession.quit();
    }

    return result;
  }

  /**
   * Copies the values under the lock and sorts the copy outside it, so callers never hold a view
   * of the live map.
   */
  @Override
  public List<CameraCapability> getCameraCapabilityList() {
    List<CameraCapability> cameraCapabilityList;
    synchronized (mCameraCapabilityMapLock) {
      cameraCapabilityList = new ArrayList<>(
        mCameraCapabilityMap.values()
      );
    }

    Collections.sort(
      cameraCapabilityList,
      new Comparator<CameraCapability>() {
        @Override
        public int compare(CameraCapability c1, CameraCapability c2) {
          // Reduces the facing difference to its sign, ordering front before back before external;
          // for example facings [2, 0, 1] sort to [0, 1, 2]. Ties keep HashMap iteration order,
          // which is unspecified.
          final int facing = c1.getLensFacing() - c2.getLensFacing();
          return (facing > 0) ? 1 : ((facing < 0) ? -1 : 0);
        }
      }
    );

    return cameraCapabilityList;
  }

  @Override
  public String findFirstFrontCameraUuid() {
    // An empty string means no match; hasFrontCamera tests for exactly this. "First" here means
    // first in HashMap iteration order, not in insertion order.
    String result = "";

    synchronized (mCameraCapabilityMapLock) {
      for (CameraCapability capability: mCameraCapabilityMap.values()) {
        if (capability.getLensFacing() != 0)
          continue;

        result = capability.getCameraUuid();
        break;
      }
    }

    return result;
  }

  @Override
  public String findFirstBackCameraUuid() {
    // Same scan as findFirstFrontCameraUuid, matching facing 1.
    String result = "";

    synchronized (mCameraCapabilityMapLock) {
      for (CameraCapability capability: mCameraCapabilityMap.values()) {
        if (capability.getLensFacing() != 1)
          continue;

        result = capability.getCameraUuid();
        break;
      }
    }

    return result;
  }

  @Override
  public String findFirstExternalCameraUuid() {
    // Same scan, matching facing 2, so only USB entries added by onAttach can match.
    String result = "";

    synchronized (mCameraCapabilityMapLock) {
      for (CameraCapability capability: mCameraCapabilityMap.values()) {
        if (capability.getLensFacing() != 2)
          continue;

        result = capability.getCameraUuid();
        break;
      }
    }

    return result;
  }

  /**
   * True once any capability is registered, whether platform or USB.
   */
  @Override
  public boolean hasCamera() {
    return !mCameraCapabilityMap.isEmpty();
  }

  @Override
  public boolean hasFrontCamera() {
    return !findFirstFrontCameraUuid().isEmpty();
  }

  @Override
  public boolean hasBackCamera() {
    return !findFirstBackCameraUuid().isEmpty();
  }

  @Override
  public boolean hasExternalCamera() {
    return !findFirstExternalCameraUuid().isEmpty();
  }

  /**
   * Needs no uuid or session; the work is done entirely by CameraUtils.
   */
  @Override
  public boolean saveJpegPicture(final File out, int orientation, byte[] jpeg) {
    return CameraUtils.saveJpegPicture(out, orientation, jpeg);
  }

  /**
   * The session's quit takes no camera argument, so quitting a front uuid quits the session that
   * also serves the back camera.
   */
  @Override
  public int quit(String cameraUuid) {
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "quit");
    return (cameraCaptureSession == null) ? -1 : cameraCaptureSession.quit();
  }

  @Override
  public int open(String cameraUuid) {
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "open");
    // A non-null session implies the uuid is in the map, because an unknown uuid gives facing -1
    // and so no session. A USB camera may still be detached before the get below.
    if (cameraCaptureSession == null)
      return -1;

    CameraCapability capability;
    synchronized (mCameraCapabilityMapLock) {
      capability = mCameraCapabilityMap.get(cameraUuid);
    }
    if (capability == null)
      return -1;

    return cameraCaptureSession.open(capability.getCameraId());
  }

  @Override
  public int release(String cameraUuid) {
    Log.d(TAG, "release uuid:" + cameraUuid);
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "release");
    return (cameraCaptureSession == null) ? -1 : cameraCaptureSession.release();
  }

  @Override
  public int startPreview(String cameraUuid, int width, int height, float scale) {
    ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid, "startPreview");
    if (cameraCaptureSession == null)
      return -1;

    return cameraCaptureSession.startPreview(width, height, scale);
  }

  @Override
  public int stopPreview(String cameraUuid) {
    Log.d(TAG, "stopPreview uuid:" + cameraUuid);
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "stopPreview");
    return (cameraCaptureSession == null) ? -1 : cameraCaptureSession.stopPreview();
  }

  @Override
  public int resumePreview(String cameraUuid) {
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "resumePreview");
    return (cameraCaptureSession == null) ? -1 : cameraCaptureSession.resumePreview();
  }

  @Override
  public int pausePreview(String cameraUuid) {
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "pausePreview");
    return (cameraCaptureSession == null) ? -1 : cameraCaptureSession.pausePreview();
  }

  @Override
  public int setZoom(String cameraUuid, int value) {
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "setZoom");
    return (cameraCaptureSession == null) ? -1 : cameraCaptureSession.setZoom(value);
  }

  @Override
  public int takePicture(String cameraUuid) {
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "takePicture");
    return (cameraCaptureSession == null) ? -1 : cameraCaptureSession.takePicture();
  }

  @Override
  public int takePicture(String cameraUuid, boolean needsAutoFocus) {
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "takePicture");
    return (cameraCaptureSession == null) ? -1 :
      cameraCaptureSession.takePicture(needsAutoFocus);
  }

  @Override
  public int setDisplayOrientation(String cameraUuid, int value) {
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "setDisplayOrientation");
    return (cameraCaptureSession == null) ? -1 : cameraCaptureSession.setDisplayOrientation(value);
  }

  @Override
  public int requestRender(String cameraUuid) {
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "requestRender");
    return (cameraCaptureSession == null) ? -1 : cameraCaptureSession.requestRender();
  }

  @Override
  public int setRenderingTarget(String cameraUuid, SurfaceTexture texture, int width, int height) {
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "setRenderingTarget");
    return (cameraCaptureSession == null) ? -1 :
      cameraCaptureSession.setRenderingTarget(texture, width, height);
  }

  @Override
  public int clearRenderingTarget() {
    int result = -1;

    if (mInternalCameraCaptureSession != null) {
      result = mInternalCameraCaptureSession.setRenderingTarget(null, -1, -1);
      if (result != 0) {
        Log.e(
          TAG,
          String.format(
            "InternalCameraCaptureSession setRenderingTarget failed(%d)",
            result
          )
        );
      }
    }

    if (mExternalCameraCaptureSession != null) {
      result = mExternalCameraCaptureSession.setRenderingTarget(null, -1, -1);
      if (result != 0) {
        Log.e(
          TAG,
          String.format(
            "ExternalCameraCaptureSession setRenderingTarget failed(%d)",
            result
          )
        );
      }
    }

    return result;
  }

  @Override
  public int setRenderCallback(String cameraUuid, GpuRenderCallback gpuRenderCallback) {
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "setRenderCallback");
    return (cameraCaptureSession == null) ? -1 : cameraCaptureSession.setRenderCallback(gpuRenderCallback);
  }

  @Override
  public int setCameraStatusCallback(String cameraUuid, ICameraStatusCallback cameraStatusCallback) {
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "setCameraStatusCallback");
    return (cameraCaptureSession == null) ? -1 : cameraCaptureSession.setCameraStatusCallback(cameraStatusCallback);
  }

  @Override
  public int getCaptureMethod(String cameraUuid) {
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "getCaptureMethod");
    return (cameraCaptureSession == null) ? -1 : cameraCaptureSession.getCaptureMethod();
  }

  @Override
  public boolean isFaster(String cameraUuid) {
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "isFaster");
    return (cameraCaptureSession == null) ? false : cameraCaptureSession.isFaster();
  }

  @Override
  public int setShutterSoundEnabled(String cameraUuid, boolean enableShutterSound) {
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "setShutterSoundEnabled");
    return (cameraCaptureSession == null) ? -1 :
      cameraCaptureSession.setShutterSoundEnabled(enableShutterSound);
  }

  @Override
  public Handler getHandler(String cameraUuid) {
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "getHandler");
    return (cameraCaptureSession == null) ? null : cameraCaptureSession.getHandler();
  }

  @Override
  public int runOnGLThread(String cameraUuid, final Runnable runnable) {
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "runOnGLThread");
    return (cameraCaptureSession == null) ? -1 : cameraCaptureSession.runOnGLThread(runnable);
  }

  @Override
  public int setTorch(String cameraUuid, boolean enableTorch) {
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(cameraUuid, "setTorch");
    return (cameraCaptureSession == null) ? -1 : cameraCaptureSession.setTorch(enableTorch);
  }

  /**
   * Called by the external session for USB events. Each callback returns the uuid of the affected
   * camera, or an empty string when the device is not a known camera.
   */
  private IUsbDeviceConnectionListener mUsbDeviceConnectionListener =
    new IUsbDeviceConnectionListener() {
      @Override
      public String onAttach(UsbDevice device) {
        // Devices that fail the class and subclass check are ignored and never enter the map.
        if (!isCamera(device))
          return "";

        // If this device id is already registered, the stale entry is removed and replaced with a
        // fresh capability. The returned uuid is the new one, which may differ from the old.
        String cameraUuid = getCameraUuid(
          String.valueOf(device.getDeviceId()),
          2
        );
        if (!cameraUuid.isEmpty()) {
          synchronized (mCameraCapabilityMapLock) {
            mCameraCapabilityMap.remove(cameraUuid);
          }
          Log.e(TAG, String.format("%s has already attached.", device.getDeviceName()));
        }

        CameraCapability capability = new CameraCapability(device);
        cameraUuid = capability.getCameraUuid();
        synchronized (mCameraCapabilityMapLock) {
          mCameraCapabilityMap.put(cameraUuid, capability);
        }

        return cameraUuid;
      }

      // onConnect, onDisConnect and onCancel only translate a device to its uuid and never change
      // the map. They skip the isCamera check, so any device that was never attached yields an
      // empty string.
      @Override
      public String onConnect(UsbDevice device) {
        return getCameraUuid(
          String.valueOf(device.getDeviceId()),
          2
        );
      }

      @Override
      public String onDisConnect(UsbDevice device) {
        return getCameraUuid(
          String.valueOf(device.getDeviceId()),
          2
        );
      }

      // Removes the entry and returns its uuid. When the device id is not in the map, it logs and
      // returns an empty string.
      @Override
      public String onDettach(UsbDevice device) {
        if (!isCamera(device))
          return "";

        final String cameraUuid = getCameraUuid(
          String.valueOf(device.getDeviceId()),
          2
        );
        String result = "";
        if (!cameraUuid.isEmpty()) {
          synchronized (mCameraCapabilityMapLock) {
            mCameraCapabilityMap.remove(cameraUuid);
            result = cameraUuid;
          }
        } else {
          Log.e(TAG, String.format("%s has already dettached.", device.getDeviceName()));
        }

        return result;
      }

      @Override
      public String onCancel(UsbDevice device) {
        return getCameraUuid(
          String.valueOf(device.getDeviceId()),
          2
        );
      }

      // USB miscellaneous device class (0xEF) with common subclass, as used by UVC cameras
      private boolean isCamera(UsbDevice device) {
        return (
          (device.getDeviceClass() == 239)
            && (device.getDeviceSubclass() == 2)
        );
      }

    };

  /**
   * A linear scan matching both the camera id string and the facing, so a platform camera whose id
   * text equals a USB device id is never returned. For example, device id 1002 becomes "1002" and
   * is compared only against facing-2 entries.
   */
  private String getCameraUuid(String deviceId, int lensFacing) {
    synchronized (mCameraCapabilityMapLock) {
      for (CameraCapability capability: mCameraCapabilityMap.values()) {
        if (capability.getCameraId().equals(deviceId)
          && (capability.getLensFacing() == lensFacing)
        )
          return capability.getCameraUuid();
      }
    }

    return "";
  }

  /**
   * Returns -1 for any uuid not in the map, which getCameraCaptureSession sends to its default
   * branch; unlike the other lookups, this read takes no lock.
   */
  private int getLensFacing(String cameraUuid) {
    CameraCapability capability = mCameraCapabilityMap.get(cameraUuid);
    return (capability == null) ? -1 : capability.getLensFacing();
  }

  /**
   * callFrom only labels the log lines. Front and back share one session, so facings 0 and 1
   * return the same object.
   */
  private ICameraCaptureSessionBase getCameraCaptureSession(int facing, String callFrom) {
    Log.d(TAG, "getCameraCaptureSession facing:" + facing + " callFrom:" + callFrom);

    ICameraCaptureSessionBase result = null;

    // 0: front, 1: back, 2: external
    switch (facing) {
      case 0:
      case 1:
        result = mInternalCameraCaptureSession;
        break;

      case 2:
        result = mExternalCameraCaptureSession;
        break;

      default:
        Log.e(
          TAG,
          "The parameter 'facing' in getCameraCaptureSession is invalid value. callFrom:"
            + callFrom
        );
    }

    return result;
  }

  /**
   * Logs the same error whether the uuid is unknown or the facing is known but its session is
   * null, such as a USB uuid on a manager built without an external session.
   */
  private ICameraCaptureSessionBase getCameraCaptureSession(String cameraUuid, String callFrom) {
    Log.d(TAG, "getCameraCaptureSession uuid:" + cameraUuid + " callFrom:" + callFrom);
    ICameraCaptureSessionBase cameraCaptureSession =
      getCameraCaptureSession(getLensFacing(cameraUuid), callFrom);

    if (cameraCaptureSession == null) {
      Log.e(
        TAG,
        String.format(
          "CameraCaptureSession corresponding to cameraUuid:%s does not exist.",
          cameraUuid
        )
      );
    }

    return cameraCaptureSession;
  }
}
