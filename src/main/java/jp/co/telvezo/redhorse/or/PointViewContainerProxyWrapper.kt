/*
 * Multiplies the position passed when adding or moving a view by scale, truncating toward zero;
 * with the default scale of 1, positions pass through unchanged.
 */
package jp.co.telvezo.redhorse.or

import android.view.View

import jp.co.telvezo.ore1.host.widget.PointViewContainerProxy

class PointViewContainerProxyWrapper : PointViewContainerProxy() {
    var scale = 1F
    override fun addView(view: View, x: Int, y: Int): Boolean {
        return super.addView(view, (x * scale).toInt(), (y * scale).toInt())
    }

    override fun moveView(view: View, x: Int, y: Int): Boolean {
        return super.moveView(view, (x * scale).toInt(), (y * scale).toInt())
    }
}
