package jp.co.telvezo.orkit;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * ORCoreEngine whose engine thread is a HandlerThread of the given priority.
 */
public class ORCoreEngineByHandlerThread extends ORCoreEngine {

    public ORCoreEngineByHandlerThread(int priority) {
        super(startThread(priority));
    }

    private static Looper startThread(int priority) {
        final HandlerThread thread = new HandlerThread("ORCoreEngine", priority);
        thread.start();
        return thread.getLooper();
    }
}
