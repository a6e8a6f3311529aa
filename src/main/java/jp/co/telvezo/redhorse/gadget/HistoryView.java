/*
 * Lobby page that lists history entries in a ListView, backed by an ArrayAdapter that draws each
 * row from its item's type. The public methods change the adapter's contents and then refresh the
 * list. Tapping a row passes that item to the inherited callback, if one is set, to open the
 * history detail screen.
 */
package jp.co.telvezo.redhorse.gadget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.activity.LobbyActivity;
import jp.co.telvezo.redhorse.gadget.DatabaseAdapter.HistoryItem;

public class HistoryView extends CustomLobbyView {

    private static final String TAG = "jp.co.telvezo.redhorse.gadget.HistoryView";

    /**
     * Type codes compared with item.getType() in getView to pick the row's label and icon.
     */
    public final static int ONE_TIME = 0;
    public final static int OUT_GOING = 1;
    public final static int IN_COMING = 2;

    private ListView _listView = null;
    private HistoryAdapter _adapter = null;

    public HistoryView(Activity activity) {
        super(activity);

        // The adapter is made before the layout is inflated so it can be attached straight to the
        // list.
        _adapter = new HistoryAdapter(_activity);

        LayoutInflater inflater
                = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _view = inflater.inflate(R.layout.view_history, null);
        _listView = _view.findViewById(R.id.list_history);
        _listView.setAdapter(_adapter);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as the adapter index, which holds while the list
                // has no header rows.
                final HistoryItem item = _adapter.getItem(position);
                startDetailActivity(item);
            }
        });
    }

    /**
     * Replaces the whole contents, dropping earlier entries before adding the new ones in the
     * given order.
     */
    public void create(List<HistoryItem> items) {
        _adapter.clear();
        _adapter.addAll(items);
        _adapter.notifyDataSetChanged();
    }

    public void clear() {
        _adapter.clear();
        _adapter.notifyDataSetChanged();
    }

    public void add(HistoryItem history) {
        // Index 0 puts the new entry at the top of the list.
        _adapter.insert(history, 0);
        _adapter.notifyDataSetChanged();
    }

    public void remove(HistoryItem history) {
        // Removes the first entry equal to the argument; if none matches, the list stays the same.
        _adapter.remove(history);
        _adapter.notifyDataSetChanged();
    }

    public HistoryItem get(int index) {
        return _adapter.getItem(index);
    }

    public int size() {
        return _adapter.getCount();
    }

    private void startDetailActivity(HistoryItem history) {
        // Taps do nothing until the inherited callback has been set.
        if (_callback != null) {
            _callback.onActivityStarted(LobbyActivity.HISTORY_DETAIL_ACTIVITY, history);
        }
    }

    private class HistoryAdapter extends ArrayAdapter<HistoryItem> {

        private LayoutInflater _inflater = null;

        public HistoryAdapter(Context context) {
            super(context, R.layout.item_history);
            _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, so each branch below must set both the text and the icon
            // visibility.
            View row = convertView;
            if (row == null) {
                row = _inflater.inflate(R.layout.item_history, null);
            }

            HistoryItem item = getItem(position);
            ((TextView) row.findViewById(R.id.text_time)).setText(item.getTimeString());
            TextView destView = row.findViewById(R.id.text_dest_number);
            ImageView iconImg = row.findViewById(R.id.icon_incoming);
            switch (item.getType()) {
                case ONE_TIME:
                    // One-time entries show a fixed label in place of a number.
                    destView.setText(getContext().getString(R.string.tab_onetime));
                    iconImg.setVisibility(View.VISIBLE);
                    break;
                case OUT_GOING:
                    destView.setText(item.getDestNumber());
                    // INVISIBLE hides the icon but keeps its space, so outgoing rows line up with
                    // the others.
                    iconImg.setVisibility(View.INVISIBLE);
                    break;
                case IN_COMING:
                    destView.setText(item.getDestNumber());
                    iconImg.setVisibility(View.VISIBLE);
                    break;
            }

            return row;
        }
    }
}
