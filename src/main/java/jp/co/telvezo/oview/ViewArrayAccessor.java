package jp.co.telvezo.oview;

import java.lang.reflect.Field;

/**
 * WindowManagerのViews配列にアクセスするためのインターフェイスです．
 *
 */
public interface ViewArrayAccessor
{

	/**
	 * mViewsフィールドを保持するインスタンスを取得します．
	 *
	 */
	public Object getOwner();

	/**
	 * mViewsフィールドにアクセスする際に使用するロックを取得します．
	 *
	 */
	public Object getLock();

	/**
	 * WindowManager(実装)のmViewsフィールドを取得します．
	 *
	 */
	public Field getViewsField();

}
