package jp.co.telvezo.ore1.host.widget;

/**
 * オペレータのポインタを表示するビュー。どのスレッドから呼んでもよい
 */
public interface IPointView
{
	/**
	 * @param x 表示位置
	 * @param y 表示位置
	 * @param type ポインタの種類(0 通常, 1 good)
	 * @return 受け付けた場合 true
	 */
	public abstract boolean show(int x, int y, int type);

	public abstract boolean hide();
}
