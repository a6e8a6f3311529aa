/*
 * Drives a logged-in lobby through one contact's whole life: it adds the contact from the contacts
 * tab, renames it from its detail screen, then deletes it from there. After each step it reads the
 * stored contacts for the logged-in user's unique id through DatabaseAdapter and compares them
 * with what was typed. LobbyRun starts the screens, steps between them and stops them. Each screen
 * is reached with next and left with back, so each next needs a matching back before the lobby is
 * used again.
 */
package jp.co.telvezo.redhorse.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.co.telvezo.redhorse.LobbyRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.gadget.DatabaseAdapter;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailActivityTest {

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so what LobbyRun started does not carry into the
        // next test.
        LobbyRun.stop();
    }

    @Test
    public void aContactIsAddedEditedAndDeletedFromTheLobby() throws Exception {
        LobbyActivity lobby = LobbyRun.startToLobby();
        LobbyRun.logIn(lobby);
        // Contacts are read back by this unique id, which the application holds once logIn has
        // run.
        String me = ((RedHorseApplication) lobby.getApplication()).getRequestInfo().getUniqueId();
        DatabaseAdapter db = new DatabaseAdapter(lobby);

        // Tab index 1 holds list_contact and the toolbar add button clicked next.
        LobbyRun.selectTab(lobby, 1);
        lobby.findViewById(R.id.btn_add_toolbar).performClick();
        EditActivity add = LobbyRun.next(lobby, EditActivity.class);
        ((EditText) add.findViewById(R.id.edit_name)).setText("Bob");
        ((EditText) add.findViewById(R.id.edit_phone_number)).setText("30000002");
        // On a fresh edit screen btn_add_del adds the contact; the lobby is returned to before the
        // database is read.
        add.findViewById(R.id.btn_add_del).performClick();
        LobbyRun.back(lobby, add);
        assertContacts(db.getContact(me), "Bob 30000002");

        ContactDetailActivity detail = openFirstContact(lobby);
        assertEquals("Bob", text(detail, R.id.text_dest_name));
        detail.findViewById(R.id.btn_edit).performClick();
        EditActivity edit = LobbyRun.next(detail, EditActivity.class);
        ((EditText) edit.findViewById(R.id.edit_name)).setText("Bobby");
        edit.findViewById(R.id.btn_ok_toolbar).performClick();
        LobbyRun.back(detail, edit);
        assertEquals("Bobby", text(detail, R.id.text_dest_name));
        // The rename shows on the detail screen at once, but the stored row is checked only after
        // the detail is closed with OK and the lobby is back.
        detail.findViewById(R.id.btn_ok_toolbar).performClick();
        LobbyRun.back(lobby, detail);
        assertContacts(db.getContact(me), "Bobby 30000002");

        detail = openFirstContact(lobby);
        detail.findViewById(R.id.btn_delete).performClick();
        // Delete asks for confirmation first; the positive button confirms it.
        LobbyRun.clickDialog(AlertDialog.BUTTON_POSITIVE);
        LobbyRun.back(lobby, detail);
        assertTrue(db.getContact(me).isEmpty());
        // The lobby's list must empty too, not only the database.
        assertEquals(0, ((ListView) lobby.findViewById(R.id.list_contact)).getCount());
    }

    /**
     * Opens the first row only; each caller keeps exactly one contact, so that row is the one
     * under test.
     */
    private static ContactDetailActivity openFirstContact(LobbyActivity lobby) {
        ListView list = lobby.findViewById(R.id.list_contact);
        ((View) list.getChildAt(0).findViewById(R.id.text_name).getParent()).performClick();
        return LobbyRun.next(lobby, ContactDetailActivity.class);
    }

    /**
     * Exactly one contact is expected, with name and number joined by one space, e.g. "Bob" and
     * "30000002" give "Bob 30000002".
     */
    private static void assertContacts(List<DatabaseAdapter.ContactItem> contacts, String expected) {
        assertEquals(1, contacts.size());
        assertEquals(expected, contacts.get(0).getDestName() + " " + contacts.get(0).getDestNumber());
    }

    /**
     * Reads a TextView's text by id on any activity.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
