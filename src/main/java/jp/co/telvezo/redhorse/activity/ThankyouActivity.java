/*
 * Closing screen with a menu button and an exit button. The menu opens a popup whose entries open
 * the version dialog and the EULA, license and login screens. The version dialog goes through
 * sendUIEvent, so handleUIEvent shows it. When the application reports a task record, a runnable
 * posted for 3000 ms opens LobbyActivity and finishes this screen. The exit button and onDestroy
 * remove that runnable, so it does not fire after the user leaves.
 */
package jp.co.telvezo.redhorse.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.dialog.VersionDialogFragment;
import jp.co.telvezo.redhorse.gadget.CustomActivity;

public class ThankyouActivity extends CustomActivity implements View.OnClickListener {

	private static final int WHAT_SHOW_VERSION = 1;

	private static final String DLG_TAG_VERSION = "version";

	private Button _btnExit = null;

	private ImageButton _btnMenu = null;

	private Handler _handler = null;

	private Runnable _lobbyRunnable = null;

	/**
	 * 画面生成時にコールされる。
	 * @param savedInstanceState	直前の状態
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thankyou);

		_btnMenu = (ImageButton) findViewById(R.id.btn_menu);
		_btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The button stays selected while the popup is open; the dismiss listener below
				// clears it.
				_btnMenu.setSelected(true);
				// その他導線メニュー表示
				// ポップアップメニュー表示
				final PopupMenu popupMenu = new PopupMenu(ThankyouActivity.this, v);
				MenuInflater inflater = popupMenu.getMenuInflater();
				inflater.inflate(R.menu.other, popupMenu.getMenu());
				// メニュークリック時の処理
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						switch (menuItem.getItemId()) {
						case R.id.item_version:
							// バージョン表示ダイアログ
							showVersionDialog();
							break;
						case R.id.item_eula:
							showEula();
							break;
						case R.id.item_license:
							showLicense();
							break;
						case R.id.item_login:
							// ログインアクティビティに遷移
							showLogin();
							break;
						default:
							break;
						}
						// Returns false for every item, so the click is not reported as consumed.
						return false;
					}
				});
				// ポップアップメニューの閉じるイベント
				popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
					@Override
					public void onDismiss(PopupMenu menu) {
						// メニューボタンの選択状態を解除する
						_btnMenu.setSelected(false);
					}
				});
				// ポップアップメニュー表示
				popupMenu.show();
			}
		});

		// 閉じるボタンクリック時の処理を受け取る
		_btnExit = (Button)findViewById(R.id.button_exit);
		_btnExit.setOnClickListener(this);

		// タスク記録がある場合は3秒後にLobbyActivityへ遷移して閉じる
		RedHorseApplication app = (RedHorseApplication) getApplication();
		if (app.getTaskRecord()) {
			_handler = new Handler();
			_lobbyRunnable = new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(getApplicationContext(), LobbyActivity.class));
					finish();
				}
			};
			_handler.postDelayed(_lobbyRunnable, 3000);
		}
	}

	@Override
	public void onClick(View view) {
		// Cancels the pending jump to the lobby before finishing, so LobbyActivity is not started
		// afterwards.
		cancelLobbyTransition();
		finish();
	}

	@Override
	protected void onDestroy() {
		cancelLobbyTransition();
		super.onDestroy();
	}

	private void cancelLobbyTransition() {
		// Both fields stay null when there was no task record, so in that case nothing is removed.
		if (_handler != null && _lobbyRunnable != null) {
			_handler.removeCallbacks(_lobbyRunnable);
		}
	}

	/**
	 * UIイベントのハンドリング
	 *
	 * @param what	メッセージ
	 * @param args	引数
	 */
	@Override
	protected void handleUIEvent(int what, Bundle args) {
		switch(what) {
			case WHAT_SHOW_VERSION:	// バージョン表示ダイアログ
				// ダイアログの表示
				VersionDialogFragment dialog = new VersionDialogFragment();
				dialog.setCancelable(true);
				dialog.show(getFragmentManager(), DLG_TAG_VERSION, null);
				break;
		}
	}

	/**
	 * ログインアクティビティ表示
	 */
	private void showLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	/**
	 * EULAアクティビティ表示
	 */
	private void showEula() {
		Intent intent = new Intent(this, EulaActivity.class);
		startActivity(intent);
	}

	/**
	 * バージョン表示ダイアログ表示
	 */
	private void showVersionDialog() {
		// Checking the tag stops repeated taps from opening a second version dialog.
		if (isDlgFragmentShowing(DLG_TAG_VERSION)) {
			return;
		}
		sendUIEvent(WHAT_SHOW_VERSION);
	}

	/**
	 * ライセンス表示アクティビティを表示します.
	 */
	private void showLicense() {
		Intent intent = new Intent(getApplicationContext(), LicenseActivity.class);
		startActivity(intent);
	}
}
