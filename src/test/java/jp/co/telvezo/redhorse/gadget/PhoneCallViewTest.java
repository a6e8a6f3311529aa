package jp.co.telvezo.redhorse.gadget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.telvezo.redhorse.R;

/** The keypad's length rules: Send needs the minimum length; digits past the maximum are dropped. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallViewTest {

    @Test
    public void sendNeedsTheMinimumLengthAndTheMaximumIsKept() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PhoneCallView keypad = new PhoneCallView(activity);
        TextView number = keypad.getView().findViewById(R.id.text_phone_number);
        Button send = keypad.getView().findViewById(R.id.btn_send);
        Button seven = keypad.getView().findViewById(R.id.btn7);
        int min = activity.getResources().getInteger(R.integer.dest_number_min_limit);
        int max = activity.getResources().getInteger(R.integer.dest_number_max_limit);

        for (int i = 0; i < min - 1; i++) {
            seven.performClick();
        }
        assertFalse(send.isEnabled());
        seven.performClick();
        assertTrue(send.isEnabled());

        keypad.getView().findViewById(R.id.btn_del).performClick();
        assertFalse(send.isEnabled());

        for (int i = 0; i < max + 2; i++) {
            seven.performClick();
        }
        assertEquals(max, number.getText().length());
        assertTrue(send.isEnabled());
    }
}
