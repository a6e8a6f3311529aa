/*
 * Multiplies each pen press, move and release coordinate by scale before passing it to
 * PenPathPaintView, truncating toward zero; for example, scale 0.5 turns (101, 40) into (50, 20).
 */
package jp.co.telvezo.redhorse.or

import android.annotation.SuppressLint

import jp.co.telvezo.ore1.host.widget.PenPath
import jp.co.telvezo.ore1.host.widget.PenPathPaintView

@SuppressLint("ViewConstructor")
class PenPathPaintViewWrapper(penPath: PenPath) : PenPathPaintView(penPath) {
    var scale = 1F
    override fun press(x: Int, y: Int): Boolean {
        return super.press((x * scale).toInt(), (y * scale).toInt())
    }

    override fun move(x: Int, y: Int): Boolean {
        return super.move((x * scale).toInt(), (y * scale).toInt())
    }

    override fun release(x: Int, y: Int): Boolean {
        return super.release((x * scale).toInt(), (y * scale).toInt())
    }
}
