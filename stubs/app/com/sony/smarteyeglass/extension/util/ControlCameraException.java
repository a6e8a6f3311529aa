// Stand-in for the Sony SmartEyeglass SDK's ControlCameraException
// (com.sony.smarteyeglass.extension.util): the glasses' camera could not be started.
package com.sony.smarteyeglass.extension.util;

public class ControlCameraException extends Exception {
    public ControlCameraException(String message) {
        super(message);
    }
}
