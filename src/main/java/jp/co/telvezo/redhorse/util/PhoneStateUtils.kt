/*
 * Turns system call-state changes into answered/refused events for registered listeners.
 * registerListener checks the phone-state permission, stores the listener and registers one
 * process-wide observer: a TelephonyCallback on API 31 and later, a PhoneStateListener below that.
 * Each observer remembers the previous state and passes both states to onCallStateChanged, which
 * reports only transitions that start from RINGING. unregisterListener removes the observer once
 * the list is empty, so register and unregister calls should be paired.
 */
package jp.co.telvezo.redhorse.util

import android.content.Context
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import androidx.annotation.RequiresApi

class PhoneStateUtils {

    interface IListener {
        fun onAccept()
        fun onRefuse()
    }

    private class CustomPhoneStateListener : PhoneStateListener() {
        /**
         * Starts at IDLE, so an event is reported only after a RINGING state has actually been
         * observed.
         */
        private var mPrevState = TelephonyManager.CALL_STATE_IDLE
        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            Companion.onCallStateChanged(mPrevState, state)
            mPrevState = state
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private class CustomTelephonyCallback : TelephonyCallback(), TelephonyCallback.CallStateListener {
        private var mPrevState = TelephonyManager.CALL_STATE_IDLE
        override fun onCallStateChanged(state: Int) {
            Companion.onCallStateChanged(mPrevState, state)
            mPrevState = state
        }
    }

    companion object {
        private var mCustomPhoneStateListener: CustomPhoneStateListener? = null
        private var mCustomTelephonyCallback: CustomTelephonyCallback? = null
        private val TAG = Companion::class.java.simpleName
        /**
         * Duplicates are not filtered: a listener added twice is notified twice, and each remove
         * call drops only one entry.
         */
        private val mListeners = mutableListOf<IListener>()

        fun registerListener(context: Context, listener: IListener) {
            if (!UserPermissionUtils.hasReadPhoneStatePermission(context)) {
                Log.e(TAG, "not have read phone state permission.")
                // Without the permission the listener is never stored, so it receives no events.
                return
            }
            mListeners.add(listener)
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).also {
                // The null check keeps a single system registration no matter how many listeners
                // are added.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mCustomTelephonyCallback == null) {
                    mCustomTelephonyCallback = CustomTelephonyCallback()
                    // mainExecutor delivers state changes, and therefore listener calls, on the
                    // main thread.
                    it.registerTelephonyCallback(context.mainExecutor, mCustomTelephonyCallback!!)
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && mCustomPhoneStateListener == null) {
                    mCustomPhoneStateListener = CustomPhoneStateListener()
                    it.listen(mCustomPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                }
            }
        }

        /**
         * Removes the system registration once no listeners remain.
         */
        fun unregisterListener(context: Context, listener: IListener) {
            mListeners.remove(listener)
            // The system observer stays registered while any listener remains.
            if (mListeners.isNotEmpty()) return
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).also {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mCustomTelephonyCallback != null) {
                    it.unregisterTelephonyCallback(mCustomTelephonyCallback!!)
                    mCustomTelephonyCallback = null
                } else if (mCustomPhoneStateListener != null) {
                    it.listen(mCustomPhoneStateListener, PhoneStateListener.LISTEN_NONE)
                    mCustomPhoneStateListener = null
                }
            }
        }

        private fun onCallStateChanged(prevState: Int, nextState: Int) {
            when (nextState) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    Log.i(TAG, LogUtils.getCurrentMethodName() + " (state: IDLE)")
                    // RINGING followed by IDLE means the call ended without being answered. IDLE
                    // after OFFHOOK, meaning an answered call has ended, notifies no one.
                    if (prevState == TelephonyManager.CALL_STATE_RINGING) {
                        mListeners.forEach {
                            it.onRefuse()
                        }
                    }
                }
                TelephonyManager.CALL_STATE_RINGING -> {
                    Log.i(TAG, LogUtils.getCurrentMethodName() + " (state: RINGING)")
                }
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    Log.i(TAG, LogUtils.getCurrentMethodName() + " (state: OFFHOOK)")
                    // RINGING followed by OFFHOOK means the incoming call was answered. An
                    // outgoing call goes from IDLE to OFFHOOK and triggers nothing.
                    if (prevState == TelephonyManager.CALL_STATE_RINGING) {
                        mListeners.forEach {
                            it.onAccept()
                        }
                    }
                }
            }
        }
    }
}
