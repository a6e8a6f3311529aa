/*
 * Walks one contact through every way the lobby acts on what a child screen returns: an added
 * contact, a cancelled edit, a connect from the contact's detail, a call again from a history
 * entry's detail, and a deletion from the edit screen. Each step is checked against the
 * DatabaseAdapter rows for the logged-in user. The steps build on one another: both calls use the
 * contact added first, so they both go to "30000007" and count up to two outgoing entries, and the
 * deletion has to come last.
 */
package jp.co.telvezo.redhorse.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.co.telvezo.redhorse.LobbyRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.gadget.DatabaseAdapter;
import jp.co.telvezo.redhorse.gadget.HistoryView;

@RunWith(RobolectricTestRunner.class)
public class LobbyActivityTest {

    @After
    public void tearDown() {
        LobbyRun.stop();
    }

    @Test
    public void theLobbyActsOnEachContactAndHistoryResult() throws Exception {
        LobbyActivity lobby = LobbyRun.startToLobby();
        LobbyRun.logIn(lobby);
        String me = ((RedHorseApplication) lobby.getApplication()).getRequestInfo().getUniqueId();
        DatabaseAdapter db = new DatabaseAdapter(lobby);
        LobbyRun.selectTab(lobby, 1);
        lobby.findViewById(R.id.btn_add_toolbar).performClick();
        EditActivity add = LobbyRun.next(lobby, EditActivity.class);
        ((EditText) add.findViewById(R.id.edit_name)).setText("Carol");
        ((EditText) add.findViewById(R.id.edit_phone_number)).setText("30000007");
        add.findViewById(R.id.btn_add_del).performClick();
        LobbyRun.back(lobby, add);

        // A cancelled edit from the row's edit button keeps the contact.
        EditActivity edit = editFirstContact(lobby);
        ((EditText) edit.findViewById(R.id.edit_name)).setText("Dave");
        edit.findViewById(R.id.btn_cancel_toolbar).performClick();
        LobbyRun.back(lobby, edit);
        // Cancelling saves nothing, so the stored name is still "Carol".
        assertEquals("Carol", db.getContact(me).get(0).getDestName());

        // Connect from the contact's detail: a support request to its number, kept as outgoing.
        ListView contacts = lobby.findViewById(R.id.list_contact);
        ((ViewPager) contacts.getChildAt(0).findViewById(R.id.viewpager)).setCurrentItem(0);
        ((View) contacts.getChildAt(0).findViewById(R.id.text_name).getParent()).performClick();
        ContactDetailActivity detail = LobbyRun.next(lobby, ContactDetailActivity.class);
        detail.findViewById(R.id.btn_connect).performClick();
        // Connect asks for confirmation; the call is confirmed, the detail is left, then the call
        // is cancelled before history is read.
        LobbyRun.clickDialog(AlertDialog.BUTTON_POSITIVE);
        LobbyRun.back(lobby, detail);
        LobbyRun.cancelCall(lobby);
        assertOutgoing(db.getHistory(me), 1);

        // Call again from the history entry's detail.
        LobbyRun.selectTab(lobby, 0);
        ListView history = lobby.findViewById(R.id.list_history);
        history.performItemClick(history.getChildAt(0), 0, 0);
        HistoryDetailActivity again = LobbyRun.next(lobby, HistoryDetailActivity.class);
        again.findViewById(R.id.btn_connect).performClick();
        LobbyRun.clickDialog(AlertDialog.BUTTON_POSITIVE);
        LobbyRun.back(lobby, again);
        LobbyRun.cancelCall(lobby);
        // Two entries now: the one from the contact's detail and this one, both outgoing to the
        // same number.
        assertOutgoing(db.getHistory(me), 2);

        // Delete from the edit screen.
        LobbyRun.selectTab(lobby, 1);
        edit = editFirstContact(lobby);
        edit.findViewById(R.id.btn_add_del).performClick();
        // Deleting from the edit screen also asks for confirmation.
        LobbyRun.clickDialog(AlertDialog.BUTTON_POSITIVE);
        LobbyRun.back(lobby, edit);
        assertTrue(db.getContact(me).isEmpty());
        // The same contacts ListView must now be empty.
        assertEquals(0, contacts.getCount());
    }

    /** Slides the first contact row to its edit button and taps it. */
    private static EditActivity editFirstContact(LobbyActivity lobby) {
        // Only the first row is used; the test keeps a single contact.
        ListView contacts = lobby.findViewById(R.id.list_contact);
        ViewPager row = contacts.getChildAt(0).findViewById(R.id.viewpager);
        row.setCurrentItem(1);
        // Lets the page change settle before the edit button inside the pager is looked up and
        // clicked.
        LobbyRun.idle();
        row.findViewById(R.id.button_edit).performClick();
        return LobbyRun.next(lobby, EditActivity.class);
    }

    /**
     * Checks the count and that every entry went out to the added contact's number.
     */
    private static void assertOutgoing(List<DatabaseAdapter.HistoryItem> history, int count) {
        assertEquals(count, history.size());
        for (DatabaseAdapter.HistoryItem item : history) {
            assertEquals("30000007", item.getDestNumber());
            assertEquals(HistoryView.OUT_GOING, item.getType());
        }
    }
}
