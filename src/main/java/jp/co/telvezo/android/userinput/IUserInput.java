package jp.co.telvezo.android.userinput;

import android.view.MotionEvent;

/**
 * 遠隔操作の入力を端末に注入するためのインターフェイス
 */
public interface IUserInput
{
	/**
	 * ポインタイベントを注入する
	 *
	 * @param event 注入するイベント(座標はウィンドウ座標)
	 * @return 注入を受け付けた場合 true
	 */
	public abstract boolean injectPointerEvent(MotionEvent event);
}
