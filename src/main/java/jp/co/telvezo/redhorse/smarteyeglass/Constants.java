package jp.co.telvezo.redhorse.smarteyeglass;

public class Constants {

    private Constants() { }

    /**
     * Resolves to "jp.co.telvezo.redhorse.smarteyeglass.key". The service and the registration
     * values both use it, so they always agree.
     */
    public static final String EXTENSION_KEY = Constants.class.getPackage().getName() + ".key";

    public static final String DEVICE_NAME = "SmartEyeglass";
    public static final String SELECTED_CAMERA = "setting.selected.camera";

    public static final int OUT_CAMERA = 0;
    public static final int IN_CAMERA = 1;
    public static final int SMART_EYEGLASS = 2;
    public static final int EXTERNAL_CAMERA = 3;
}
