package jp.co.telvezo.oview;

import android.view.View;

/**
 * 描画する対象のViewを列挙するためのクラスです．
 *
 */
public abstract class ViewEnumerator
{

	/**
	 * CanvasRenderForViewEnuerator draws only in onFindViewProgress and ignores begin and end. Its
	 * draw method also ignores the result of enumerate.
	 */
	public static interface ICallback
	{

		/**
		 * 処理開始時にコールバックします．
		 *
		 * @param viewCount
		 *			描画するViewの個数
		 */
		public void onFindViewBegin(final int viewCount);

		/**
		 * Viewを列挙するたびにコールバックします．
		 *
		 * @param index
		 *			Viewの列挙番号
		 * @param view
		 *			描画するためのView
		 */
		public void onFindViewProgress(final int index, final View view);

		/**
		 * 処理終了時にコールバックします．
		 */
		public void onFindViewEnd();
	}

	/**
	 * Viewを列挙します． BeginからEndの間で列挙されたViewにたいして描画処理が行われます．
	 *
	 * @param callback
	 *			コールバック
	 * @return 列挙に成功した場合はtrue，失敗した場合はfalse
	 */
	public abstract boolean enumerate(final ICallback callback);
}
