/*
 * Shows contacts in a ListView whose rows can be swiped sideways: each row holds a two-page
 * ViewPager, page 0 showing name and number and page 1 an edit button. Public mutators change
 * ContactListAdapter and then call notifyDataSetChanged so the list redraws. The adapter keeps
 * items ordered by getDestName as long as they enter through add or update, while create copies
 * the given list in its own order. A tap on the row page or the edit button becomes an
 * onActivityStarted call on the callback inherited from CustomLobbyView.
 */
package jp.co.telvezo.redhorse.gadget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.activity.LobbyActivity;
import jp.co.telvezo.redhorse.gadget.DatabaseAdapter.ContactItem;

/**
 * 連絡先リスト用のカスタムビュークラス<br>
 */
public class ContactListView extends CustomLobbyView {

    private static final String TAG = ContactListView.class.getName();

    private ListView _listView = null;
    private ContactListAdapter _adapter = null;

    /**
     * コンストラクタ<br>
     * @param activity
     */
    public ContactListView(Activity activity) {
        super(activity);

        // リストビューの初期化
        _adapter = new ContactListAdapter(_activity);
        LayoutInflater inflater = (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _view = inflater.inflate(R.layout.view_contact, null);
        _listView = (ListView)_view.findViewById(R.id.list_contact);
        _listView.setAdapter(_adapter);
    }

    /**
     * 連絡先リストをクリアし、指定されたリストから連絡先リストを作成する。<br>
     * @param list 連絡先のリスト
     */
    public void create(List<ContactItem> list) {
        _adapter.clear();
        // addAll keeps the caller's order without sorting, so later add calls keep name order only
        // if this list was already sorted by getDestName.
        _adapter.addAll(list);
        _adapter.notifyDataSetChanged();
    }

    /**
     * 連絡先リストをクリアする。<br>
     */
    public void clear() {
        _adapter.clear();
        _adapter.notifyDataSetChanged();
    }

    /**
     * 連絡先リストに連絡先を追加する。<br>
     * 連絡先は「氏名」順に自動的にソートして追加される。<br>
     * @param item 連絡先
     * @see DatabaseAdapter.ContactItem
     */
    public void add(ContactItem item) {
        _adapter.insert(item);
        _adapter.notifyDataSetChanged();
    }

    /**
     * 連絡先リストから連絡先を削除する。<br>
     * @param item 連絡先
     * @see #add(ContactItem)
     * @see DatabaseAdapter.ContactItem
     */
    public void remove(ContactItem item) {
		// ArrayAdapter.remove drops the first element equal to item, so a ContactItem that matches
		// nothing by equals leaves the list unchanged.
		_adapter.remove(item);
        _adapter.notifyDataSetChanged();
	}

    /**
     * 連絡先を更新する。<br>
     * @param oldItem 更新対象の連絡先
     * @param newItem 更新する連絡先
     * @see #add(ContactItem)
     * @see DatabaseAdapter.ContactItem
     */
    public void update(ContactItem oldItem, ContactItem newItem) {
    	_adapter.update(oldItem, newItem);
        _adapter.notifyDataSetChanged();
    }

    /**
     * 指定されたインデックスの連絡先を取得する。<br>
     * @param position インデックス
     * @return 連絡先
     * @see DatabaseAdapter.ContactItem
     */
    public ContactItem get(int position) {
    	return _adapter.getItem(position);
    }

    public int size() {
    	return _adapter.getCount();
    }

    /**
     * リストビューにフォーカスを移動する。<br>
     */
    public void setFocus() {
        _listView.requestFocus(0);
    }

    /**
     * 項目詳細表示画面の起動<br>
     * 親アクティビティのonActivityStartedコールバック経由でアクティビティ起動要求がされる。<br>
     * @param contact 項目
     */
    private void startDetailActivity(ContactItem contact) {
        // When the activity does not implement ICallback, _callback is null and the tap does
        // nothing.
        if (_callback != null)
            _callback.onActivityStarted(LobbyActivity.CONTACT_DETAIL_ACTIVITY, contact);  // 詳細表示の要求コード
    }

    /**
     * 項目編集画面の起動<br>
     * 親アクティビティのonActivityStartedコールバック経由でアクティビティ起動要求がされる。<br>
     * @param contact 項目
     */
    private void startEditActivity(ContactItem contact) {
        if (_callback != null)
            _callback.onActivityStarted(LobbyActivity.EDIT_ACTIVITY, contact);  // 編集の要求コード
    }

    /**
     * リストに表示する連絡先のアダプター<br>
     * 項目を左にスライドさせて隠れたボタンを表示する機能を持つ。<br>
     */
    private class ContactListAdapter extends ArrayAdapter<ContactItem> {

        private static final float BUTTON_WIDTH_DP = 70;  // ボタンの横幅（dp）
        private LayoutInflater _inflater = null;
        private int _margin = 0;  // Viewpagerのx軸の初期位置を指定するためのマージン

        public ContactListAdapter(Context context) {
            super(context, R.layout.item_contact);
            _inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Viewpagerがリスト幅にぴったりに来るようにマージン値を計算する。dpはpxに変換
            float scale = getContext().getResources().getDisplayMetrics().density;
            // Converts the 70dp button width to pixels with rounding; for example at density 2.0
            // it gives 70 x 2.0 + 0.5 = 140.5, truncated to 140 px.
            int buttonWidth = (int)((BUTTON_WIDTH_DP * scale) + 0.5f);
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            int windowWidth = wm.getDefaultDisplay().getWidth();
            // The margin is the window width minus the button width, e.g. 1080 - 140 = 940 px; it
            // is computed once here from the default display.
            _margin = windowWidth - buttonWidth;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View itemView, ViewGroup parent) {

            if (itemView == null)
                itemView = _inflater.inflate(R.layout.item_contact, null);

            final ViewPager pager = (ViewPager)itemView.findViewById(R.id.viewpager);
            // A negative page margin of -940 makes the pages overlap, so when the pager spans the
            // 1080 px window, moving from page 0 to page 1 scrolls only 1080 - 940 = 140 px, the
            // width of the button.
            pager.setPageMargin(-_margin);  // 作成したマージンを適用
            // Each call builds a fresh ItemPagerAdapter for the item at this position, so a
            // recycled row view never keeps the previous contact, and its page index starts again
            // at 0.
            pager.setAdapter(new ItemPagerAdapter(getContext(), getItem(position)));
            // Keeps the adapter's page index in step with the selected page so the click guards in
            // ItemPagerAdapter know which page is in front.
            pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {  // スクロール後に選択されているページのインデックス
                    ItemPagerAdapter adapter = (ItemPagerAdapter)pager.getAdapter();
                    adapter.setPageIndex(position);
                }
            });

            itemView.setTag(position);  // 非表示になったときの操作のために位置を表す値を設定
            return itemView;
        }

        /**
         * 新しく生成されたContsctItemが、ソートされた位置に挿入されるようにしたメソッド<br>
         * @param item 連絡先
         */
        public void insert(ContactItem item) {
            // Linear scan that puts item before the first entry whose name compares greater or
            // equal, so an equal name goes ahead of existing ones; e.g. inserting B into [A, C]
            // stops at i = 1 and gives [A, B, C]. An empty list, or a name greater than all
            // others, falls through to add at the end.
            int nCount = getCount();
            for (int i=0; i < nCount; i++) {
                ContactItem _item = getItem(i);
                if (_item.getDestName().compareTo(item.getDestName()) >= 0) {
                    super.insert(item, i);
                    return;
                }
            }
            super.add(item);
            return;
        }

        /**
         * 既存のContsctItemを削除し新しいContsctItemをソートされた位置に挿入するメソッド<br>
         * この操作は主に変更前と後で氏名（ソートに使用）が変更されている場合に使用する。<br>
         * @param oldItem 更新対象の連絡先
         * @param newItem 新しい連絡先
         * @see #insert(ContactItem)
         */
        public void update(ContactItem oldItem, ContactItem newItem) {
			// Remove and re-insert are needed because a changed name can move the entry; if
			// oldItem is not found, newItem is still inserted.
			super.remove(oldItem);
			insert(newItem);
		}
    }

    /**
     * リスト行内のViewをスライド表示するためのアダプター<br>
     */
    private class ItemPagerAdapter extends PagerAdapter {

        private static final int PAGE_NUM = 2;
        private final DatabaseAdapter.ContactItem _item;
        private final LayoutInflater _inflater;
        /**
         * Updated by the row's onPageSelected listener; starts at 0, the summary page.
         */
        private int _pageIndex = 0;

        public ItemPagerAdapter(Context context, DatabaseAdapter.ContactItem item) {
            _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _item = item;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout layout = null;
            if (position == 0) {
                layout = (LinearLayout)_inflater.inflate(R.layout.item_contact_default, null);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row acts only while page 0 is the selected page, so a tap on it
                        // after sliding to the button page does not open the detail screen.
                        if (_pageIndex == 0) {
                            Log.d(TAG, "layout.onClick: " + String.valueOf(_pageIndex));
                            startDetailActivity(_item);
                        }
                    }
                });
                TextView name = (TextView)layout.findViewById(R.id.text_name);
                name.setText(_item.getDestName());
                TextView number = (TextView)layout.findViewById(R.id.text_dest_number);
                number.setText(_item.getDestNumber());
            } else {
                layout = (LinearLayout)_inflater.inflate(R.layout.item_contact_button, null);
                Button button = (Button)layout.findViewById(R.id.button_edit);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Edit fires only once page 1 has been selected through a swipe.
                        if (_pageIndex == 1) {
                            Log.d(TAG, "Button.onClick: " + String.valueOf(_pageIndex));
                            startEditActivity(_item);
                        }
                    }
                });
            }
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager pager = (ViewPager)container;
            // Removes the view added by instantiateItem; the object returned there is the view
            // itself, which is why isViewFromObject compares them with equals.
            pager.removeView((View)object);
        }

        @Override
        public int getCount() {
            return PAGE_NUM;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        public void setPageIndex(int position) {
            _pageIndex = position;
        }
    }
}
