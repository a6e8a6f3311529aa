/*
 * Extends ViewPager so that swiping can be switched off through setLock. While locked, both touch
 * hooks return false before ViewPager sees the event, so drags stay with the pages and never move
 * the pager. setCurrentItem is not overridden and still changes pages.
 */
package jp.co.telvezo.redhorse.gadget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * スワイプによるページ切り替えを禁止できるViewPager<br>
 * ロック中もsetCurrentItemによる切り替えはできる。
 */
public class LockableViewPager extends ViewPager {

    private boolean _isLocked = false;

    /**
     * Only the two-argument constructor exists, which is the one used when the view is inflated
     * from a layout.
     */
    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param lock trueでスワイプを禁止、falseで許可
     */
    public void setLock(boolean lock) {
        _isLocked = lock;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked the pager never takes a drag away from its pages.
        return !_isLocked && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When locked, a touch that reaches the pager itself is not consumed and goes back to its
        // parent.
        return !_isLocked && super.onTouchEvent(ev);
    }
}
