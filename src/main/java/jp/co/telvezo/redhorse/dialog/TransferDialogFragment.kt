/*
 * Shows a confirm/reject panel as a plain fragment added into a container view of the caller's
 * layout, not as a system dialog window. newInstance stores the callback in the companion and
 * packs the optional strings into the arguments. onViewCreated fills in only the parts whose
 * strings were given and routes clicks and D-pad keys to that callback, passing the fragment's
 * tag. onResume then sets focusability and the first focused button. The callback is one shared
 * value, so the most recent newInstance call decides who receives results for every instance.
 */
package jp.co.telvezo.redhorse.dialog

import android.app.Fragment
import android.app.FragmentManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.IdRes

import jp.co.telvezo.redhorse.R
import jp.co.telvezo.redhorse.util.DeviceUtils

class TransferDialogFragment : Fragment() {

    interface ICallback {
        fun onAccept(tag: String?)
        fun onReject(tag: String?)
    }

    companion object {
        private const val KEY_TITLE = "key_title"
        private const val KEY_MESSAGE = "key_message"
        private const val KEY_NEGATIVE = "key_negative"
        private const val KEY_POSITIVE = "key_positive"
        /**
         * Must be set through newInstance before any button reacts; reading a lateinit before
         * assignment throws UninitializedPropertyAccessException.
         */
        lateinit var callback: ICallback
        fun newInstance(c: ICallback, title: String?, message: String?,
                        negative: String?, positive: String?): TransferDialogFragment {
            callback = c
            return TransferDialogFragment().also {
                Bundle().apply {
                    // Null strings are simply not stored, so getString later returns null and the
                    // matching setup block in onViewCreated is skipped.
                    title?.also { putString(KEY_TITLE, title) }
                    message?.also { putString(KEY_MESSAGE, message) }
                    negative?.also { putString(KEY_NEGATIVE, negative) }
                    positive?.also { putString(KEY_POSITIVE, positive) }
                }.apply { it.arguments = this }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_transfer_dialog, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Swallow touches so they don't reach views behind the dialog
        getView().findViewById<FrameLayout>(R.id.dialog_root).setOnTouchListener { _, _ -> true }

        // The title row and its underline are made visible only when a title was passed; otherwise
        // they keep whatever visibility the layout gives them.
        arguments.getString(KEY_TITLE)?.also { title ->
            getView().findViewById<TextView>(R.id.title).text = title
            getView().findViewById<RelativeLayout>(R.id.layout_title).visibility = View.VISIBLE
            getView().findViewById<View>(R.id.underline_title).visibility = View.VISIBLE
        }
        arguments.getString(KEY_MESSAGE)?.also { message ->
            getView().findViewById<TextView>(R.id.message).text = message
        }
        // Without a negative label the negative button and partition line are never made visible,
        // and onResume then focuses the positive button instead.
        arguments.getString(KEY_NEGATIVE)?.also { negative ->
            getView().findViewById<Button>(R.id.negative).text = negative
            getView().findViewById<Button>(R.id.negative).visibility = View.VISIBLE
            getView().findViewById<View>(R.id.partition_line).visibility = View.VISIBLE
            getView().findViewById<Button>(R.id.negative).setOnClickListener {
                // tag is the one given to show, so a single callback can tell several dialogs
                // apart.
                callback.onReject(tag)
            }
            getView().findViewById<Button>(R.id.negative).setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_LEFT -> callback.onReject(tag)
                    }
                }
                // Returning false leaves the key unconsumed, so normal focus movement still runs
                // after the callback.
                false
            }
        }
        arguments.getString(KEY_POSITIVE)?.also { positive ->
            getView().findViewById<Button>(R.id.positive).text = positive
            getView().findViewById<Button>(R.id.positive).setOnClickListener {
                callback.onAccept(tag)
            }
            getView().findViewById<Button>(R.id.positive).setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // While the negative button is visible, LEFT on the positive button
                            // only moves focus to it; it rejects directly only when there is no
                            // negative button.
                            if (getView().findViewById<Button>(R.id.negative).visibility == View.GONE) {
                                callback.onReject(tag)
                            }
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> callback.onReject(tag)
                    }
                }
                false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Buttons are made focusable only when DeviceUtils reports one of these two models; on
        // other devices they stay unfocusable and respond to touch alone.
        val flag = DeviceUtils.isVuzixM300() || DeviceUtils.isVuzixM400()
        getView().findViewById<Button>(R.id.negative).isFocusable = flag
        getView().findViewById<Button>(R.id.positive).isFocusable = flag
        // A visible negative button means a negative label was supplied, so it gets initial focus;
        // otherwise the positive button does.
        val negative = getView().findViewById<Button>(R.id.negative).visibility == View.VISIBLE
        if (negative && flag) {
            getView().findViewById<Button>(R.id.negative).isFocusableInTouchMode = true
            getView().findViewById<Button>(R.id.negative).requestFocus()
        }
        if (!negative && flag) {
            getView().findViewById<Button>(R.id.positive).isFocusableInTouchMode = true
            getView().findViewById<Button>(R.id.positive).requestFocus()
        }
    }

    /**
     * The tag given here becomes this fragment's tag and is what the callback receives; commit
     * schedules the transaction instead of running it at once.
     */
    fun show(@IdRes containerId: Int, manager: FragmentManager, tag: String) {
        manager.beginTransaction().apply {
            add(containerId, this@TransferDialogFragment, tag)
        }.apply { commit() }
    }

    fun dismiss(manager: FragmentManager) {
        manager.beginTransaction().apply {
            remove(this@TransferDialogFragment)
        }.apply { commit() }
    }
}
