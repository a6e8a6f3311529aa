/*
 * Opens the edit screen with an operator id and checks that its add button turns on only when
 * there is a name and a number of at least dest_number_min_limit digits. Pressing the button must
 * then finish the screen with RESULT_OK and a ContactItem that carries the name, the number and
 * that operator id.
 */
package jp.co.telvezo.redhorse.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.gadget.DatabaseAdapter;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    @Test
    public void addingAContactNeedsANameAndANumberOfTheMinimumLength() {
        // The operator id goes in under this extra and must come back as the item's user id.
        Intent intent = new Intent().putExtra("X-Optimal-Remote-Operator-Id", "op1");
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        EditText name = activity.findViewById(R.id.edit_name);
        EditText number = activity.findViewById(R.id.edit_phone_number);
        Button add = activity.findViewById(R.id.btn_add_del);
        // The limit is read from resources so the test follows it; the substrings below need it
        // between 1 and 10, e.g. with 8, "1234567" keeps the button off and "12345678" turns it
        // on.
        int min = activity.getResources().getInteger(R.integer.dest_number_min_limit);

        name.setText("Alice");
        // One digit short of the minimum, with a name already present.
        number.setText("1234567890".substring(0, min - 1));
        assertFalse(add.isEnabled());

        number.setText("1234567890".substring(0, min));
        assertTrue(add.isEnabled());
        add.performClick();

        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The new contact comes back in the result intent as a serializable extra under
        // ContactItem.KEY.
        DatabaseAdapter.ContactItem item = (DatabaseAdapter.ContactItem)
                shadow.getResultIntent().getSerializableExtra(DatabaseAdapter.ContactItem.KEY);
        assertEquals("Alice", item.getDestName());
        assertEquals("1234567890".substring(0, min), item.getDestNumber());
        assertEquals("op1", item.getUserId());
        // The screen finishes itself after adding.
        assertTrue(activity.isFinishing());
    }
}
