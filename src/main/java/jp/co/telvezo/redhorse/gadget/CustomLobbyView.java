/*
 * Base for lobby screen views: subclasses set _view and use _callback, which is the activity
 * itself when it implements ICallback and null otherwise, so callback calls need a null check.
 */
package jp.co.telvezo.redhorse.gadget;

import android.app.Activity;
import android.view.View;

import java.io.Serializable;

/**
 * ロビー画面表示を司るカスタムビュークラス<br>
 * 各種カスタムビューのベースクラス<br>
 */
public class CustomLobbyView {

	protected Activity _activity;
	protected View _view = null;
	protected ICallback _callback = null;

	/**
	 * アクティビティへのコールバックインターフェース<br>
	 * アクティビティの起動などをイベント処理するためのコールバックメソッドを定義する。<br>
	 */
	public interface ICallback {
		void onConnectionConfigured(String connectionId);
        void onActivityStarted(int requestCode, Serializable extra);
	}

	/**
	 * コンストラクタ<br>
	 * activityがICallbackを実装している場合はコールバック先として保持する。<br>
	 * @param activity ロビー画面
	 * @see ICallback
	 */
	public CustomLobbyView(Activity activity) {
		_activity = activity;
		if (activity instanceof ICallback) {
			_callback = (ICallback)activity;
		}
	}

	/**
	 * Null until a subclass assigns _view.
	 */
	public View getView() {
		return _view;
	}
}
