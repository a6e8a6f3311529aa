/*
 * A stroke is one press, any number of moves, then a release. clear removes every stroke.
 */
package jp.co.telvezo.ore1.host.widget;

/**
 * オペレータのペン操作を受け取るビュー。どのスレッドから呼んでもよい
 */
public interface IPaintView
{
	public abstract boolean press(int x, int y);
	public abstract boolean move(int x, int y);
	public abstract boolean release(int x, int y);

	/**
	 * 描いた線をすべて消す
	 */
	public abstract boolean clear();
}
