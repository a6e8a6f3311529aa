/*
 * Builds a dialing keypad from the view_phonecall layout, appends or removes digits in a text
 * field, and hands the typed number to the inherited _callback when send is pressed. Two integer
 * resources bound the number length. Digits stop being accepted at the maximum. The send button is
 * enabled once the minimum is reached and disabled again when deleting drops below it. On the
 * device model checked through DeviceUtils, a key listener on the digit and delete buttons moves
 * focus with the D-pad along the order 1–9, 0, delete, send. A nested view draws the pentagon
 * outline placed on the delete button.
 */
package jp.co.telvezo.redhorse.gadget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.activity.LobbyActivity;
import jp.co.telvezo.redhorse.util.DeviceUtils;

/**
 * Custom view for showing number keypad and making a phone call
 *
 */
public class PhoneCallView extends CustomLobbyView implements View.OnClickListener {
    private static final String TAG = PhoneCallView.class.getName();
    private TextView _textView = null;
    private Button _btn1 = null;
    private Button _btn2 = null;
    private Button _btn3 = null;
    private Button _btn4 = null;
    private Button _btn5 = null;
    private Button _btn6 = null;
    private Button _btn7 = null;
    private Button _btn8 = null;
    private Button _btn9 = null;
    private Button _btn0 = null;
    private Button _btnDelete = null;
    private Button _btnSend = null;
    /**
     * Both limits start at -1 and are replaced from integer resources in the constructor before
     * any button can be pressed; addNumber and deleteNumber compare the text length against them.
     */
    private int _maxLength = -1; // Maximum phone number length
    private int _minLength = -1; // Minimum phone number length

    /**
     * Constructor
     * @param activity Activity
     */
    public PhoneCallView(Activity activity) {
        super(activity);

        _maxLength = _activity.getResources().getInteger(R.integer.dest_number_max_limit);
        _minLength = _activity.getResources().getInteger(R.integer.dest_number_min_limit);
        // The keypad layout is inflated without a parent and stored in the inherited _view, which
        // every later findViewById and invalidate call goes through.
        LayoutInflater _inflater = (LayoutInflater )_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _view = _inflater.inflate(R.layout.view_phonecall, null);
        _textView = (TextView) _view.findViewById(R.id.text_phone_number);
        _textView.setText("");
        _btn1 = (Button) _view.findViewById(R.id.btn1);
        _btn1.setOnClickListener(this);
        _btn2 = (Button) _view.findViewById(R.id.btn2);
        _btn2.setOnClickListener(this);
        _btn3 = (Button) _view.findViewById(R.id.btn3);
        _btn3.setOnClickListener(this);
        _btn4 = (Button) _view.findViewById(R.id.btn4);
        _btn4.setOnClickListener(this);
        _btn5 = (Button) _view.findViewById(R.id.btn5);
        _btn5.setOnClickListener(this);
        _btn6 = (Button) _view.findViewById(R.id.btn6);
        _btn6.setOnClickListener(this);
        _btn7 = (Button) _view.findViewById(R.id.btn7);
        _btn7.setOnClickListener(this);
        _btn8 = (Button) _view.findViewById(R.id.btn8);
        _btn8.setOnClickListener(this);
        _btn9 = (Button) _view.findViewById(R.id.btn9);
        _btn9.setOnClickListener(this);
        _btn0 = (Button) _view.findViewById(R.id.btn0);
        _btn0.setOnClickListener(this);
        _btnDelete = (Button) _view.findViewById(R.id.btn_del);
        _btnDelete.setOnClickListener(this);
        _btnSend = (Button) _view.findViewById(R.id.btn_send);
        _btnSend.setOnClickListener(this);
        // Send starts disabled because the text starts empty; only addNumber can enable it, once
        // the length reaches the minimum.
        _btnSend.setEnabled(false);

        // PhoneCallView上の KeyDown の動作設定
        if (DeviceUtils.isVuzixM300()) {
            // Only the digit and delete buttons get the listener; key presses on the send button
            // fall to default key handling.
            _btn1.setOnKeyListener(mOnKeyListener);
            _btn2.setOnKeyListener(mOnKeyListener);
            _btn3.setOnKeyListener(mOnKeyListener);
            _btn4.setOnKeyListener(mOnKeyListener);
            _btn5.setOnKeyListener(mOnKeyListener);
            _btn6.setOnKeyListener(mOnKeyListener);
            _btn7.setOnKeyListener(mOnKeyListener);
            _btn8.setOnKeyListener(mOnKeyListener);
            _btn9.setOnKeyListener(mOnKeyListener);
            _btn0.setOnKeyListener(mOnKeyListener);
            _btnDelete.setOnKeyListener(mOnKeyListener);
        }

        // Pentagon-shaped icon drawn on the delete button
        FrameLayout _btnDeleteLayout = (FrameLayout) _view.findViewById(R.id.layout_btn_del);
        // The pentagon is added as an extra child of the delete button's frame and is drawn by
        // PolygonView.onDraw at whatever size that frame gives it.
        PolygonView _del_pentagon = new PolygonView(_activity.getApplicationContext());
        _btnDeleteLayout.addView(_del_pentagon);
    }

    @Override
    public void onClick(View v) {
        String phoneNumber = _textView.getText().toString();
        switch (v.getId()) {
        case R.id.btn0:
            addNumber(0);
            break;
        case R.id.btn1:
            addNumber(1);
            break;
        case R.id.btn2:
            addNumber(2);
            break;
        case R.id.btn3:
            addNumber(3);
            break;
        case R.id.btn4:
            addNumber(4);
            break;
        case R.id.btn5:
            addNumber(5);
            break;
        case R.id.btn6:
            addNumber(6);
            break;
        case R.id.btn7:
            addNumber(7);
            break;
        case R.id.btn8:
            addNumber(8);
            break;
        case R.id.btn9:
            addNumber(9);
            break;
        case R.id.btn_del:
            deleteNumber();
            break;
        case R.id.btn_send:
            // The callback receives the text exactly as shown, with no length check here, so the
            // number's validity rests on the send button's enabled state.
            if (_callback != null) {
                _callback.onConnectionConfigured(_textView.getText().toString());
            }
            break;
        default:
            break;
        }
    }

    /**
     * Clear the text area
     */
    public void clear() {
        // Restores the constructor's starting state: empty text and send disabled.
        _textView.setText("");
        _btnSend.setEnabled(false);
        _view.invalidate();
    }

    /**
     * Digits are dropped silently once the text has _maxLength characters. Send is enabled only on
     * the press that makes the length equal _minLength; longer numbers keep it enabled because
     * only deleteNumber and clear disable it. Example with min 3 and max 5: the third digit
     * enables send, and a sixth digit is ignored.
     */
    private void addNumber(int number) {
        String phoneNumber = _textView.getText().toString();
        if (phoneNumber.length() < _maxLength) {
            phoneNumber += String.valueOf(number);
            _textView.setText(phoneNumber);
            if (phoneNumber.length() == _minLength) {
                _btnSend.setEnabled(true);
            }
            _view.invalidate();
        }
    }

    /**
     * On an empty field delete does nothing. Removing the last character disables send as soon as
     * the length falls below _minLength, e.g. going from 3 to 2 characters when the minimum is 3.
     */
    private void deleteNumber() {
        String phoneNumber = _textView.getText().toString();
        if (!phoneNumber.isEmpty()) {
            phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
            _textView.setText(phoneNumber);
            if (phoneNumber.length() < _minLength) {
                _btnSend.setEnabled(false);
            }
            _view.invalidate();
	}
    }

    /**
     * Handles only key-down D-pad left and right. Returning true consumes the key, while false
     * lets the framework run its own focus search; that happens for other keys, for key-up events,
     * and for right from delete while send is disabled.
     */
    private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.d(TAG, "keyCode=" + keyCode);
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if((keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                    focusMoveLeft();
                    return true;
                } else if((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    // 送信ボタンが無効の場合、削除ボタンより右へは移動しない
                    if (_btnDelete.hasFocus() && !_btnSend.isEnabled()) {
                        return false;
                    }
                    focusMoveRight();
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Moves focus one step back along the order 1–9, 0, delete; when none of these buttons has
     * focus, nothing happens.
     */
    private void focusMoveLeft() {
        if (_btn1.hasFocus()) {
            // 数字の1の左はロビーの「contact」タブへ移動
            if (_activity instanceof LobbyActivity) {
                TabHost tabHost = (TabHost)_activity.findViewById(R.id.tabHost);
                tabHost.setCurrentTabByTag("contact");
            }
        } else if (_btn2.hasFocus()) {
            _btn1.requestFocus();
        } else if (_btn3.hasFocus()) {
            _btn2.requestFocus();
        } else if (_btn4.hasFocus()) {
            _btn3.requestFocus();
            // Besides focusing 3, left from 4 also dispatches a synthetic D-pad up key-down
            // through the activity, which routes it from the newly focused button through normal
            // key handling.
            _activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        } else if (_btn5.hasFocus()) {
            _btn4.requestFocus();
        } else if (_btn6.hasFocus()) {
            _btn5.requestFocus();
        } else if (_btn7.hasFocus()) {
            _btn6.requestFocus();
        } else if (_btn8.hasFocus()) {
            _btn7.requestFocus();
        } else if (_btn9.hasFocus()) {
            _btn8.requestFocus();
        } else if (_btn0.hasFocus()) {
            _btn9.requestFocus();
        } else if (_btnDelete.hasFocus()) {
            _btn0.requestFocus();
        }
    }

    /**
     * Mirrors focusMoveLeft along the same order. From delete it advances to send only while send
     * is enabled; in the disabled case the key listener has already returned false before calling
     * this.
     */
    private void focusMoveRight() {
        if (_btn1.hasFocus()) {
            _btn2.requestFocus();
        } else if (_btn2.hasFocus()) {
            _btn3.requestFocus();
        } else if (_btn3.hasFocus()) {
            _btn4.requestFocus();
        } else if (_btn4.hasFocus()) {
            _btn5.requestFocus();
        } else if (_btn5.hasFocus()) {
            _btn6.requestFocus();
        } else if (_btn6.hasFocus()) {
            _btn7.requestFocus();
        } else if (_btn7.hasFocus()) {
            _btn8.requestFocus();
        } else if (_btn8.hasFocus()) {
            _btn9.requestFocus();
        } else if (_btn9.hasFocus()) {
            _btn0.requestFocus();
        } else if (_btn0.hasFocus()) {
            _btnDelete.requestFocus();
        } else if (_btnDelete.hasFocus() && _btnSend.isEnabled()) {
            _btnSend.requestFocus();
        }
    }

    /**
     * Draws a left-pointing pentagon outline scaled to its own size. The attribute-set
     * constructors allow inflation from XML, while the keypad creates it with the context-only
     * constructor.
     */
    public class PolygonView extends View {

        public PolygonView(Context context) {
            super(context);
        }

        public PolygonView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public PolygonView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Get the view dimensions
            int _width = this.getWidth();
            int _height = this.getHeight();

            // Paint class holds the style and color information about how to draw geometries, text
            Paint _paint = new Paint();
            // Turn on anti-aliasing
            _paint.setAntiAlias(true);
            _paint.setColor(Color.BLACK);
            _paint.setStyle(Paint.Style.STROKE);
            _paint.setStrokeWidth(3);

            Path _path = new Path();
            // Set the path (outline) for a pentagon
            _path.moveTo(1, _height / 2 );// move to A
            _path.lineTo(_width / 5, _height * 4 / 5); // line to B
            _path.lineTo(_width * 5 / 6, _height * 4 / 5); // line to C
            _path.lineTo(_width * 5 / 6, _height / 5); // line to D

            _path.lineTo(_width / 5, _height / 5); // line to E
            _path.lineTo(1, _height / 2); // line back to A

            // Draw the path
            canvas.drawPath(_path, _paint);
        }
    }

}
