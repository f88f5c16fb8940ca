/*
 * Button whose background shows its selection: setting selektiert swaps between shared green and
 * normal drawables and redraws, and getStatus encodes state and label. The drawables load once
 * from BskApp.appContext on first companion access, so BskApp.onCreate must have run first.
 */
package de.torriren.entrinderdroid.classes

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.Button

import de.torriren.entrinderdroid.R

class BskButton : Button {

    companion object{
        val backGreen=BskApp.appContext.getDrawable(R.drawable.btn_green)
        val backNormal=BskApp.appContext.getDrawable(R.drawable.btn_normal)
        val backGray=BskApp.appContext.getDrawable(R.drawable.btn_gray)
    }

    var selektiert = false
        set(value) {
            field = value
            if (value) {
                setBackground(backGreen)
            } else {
                setBackground(backNormal)
            }
            postInvalidate()}

    fun setGray() = this.setBackground(backGray)
    fun setGreen() = this.setBackground(backGreen)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun getStatus():String{
        var res = "|"
        // Disabled wins over selected: a disabled button labelled OK gives "|2|OK", an enabled and
        // selected one "|1|OK", otherwise "|0|OK".
        res += (if (!isEnabled) "2" else if (selektiert) "1" else "0") + "|" + text
        return res
    }

}
