/*
 * Seek bar that starts a drag only when the press lands on its thumb; later events are passed on
 * to the seek bar and consumed.
 */
package com.synetra.audiofix.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatSeekBar

class Slider : AppCompatSeekBar {

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when(event.action){
            // The hit box is the thumb's width with its height shifted 25 px down. A miss returns
            // false, so the rest of that gesture does not reach this view.
            MotionEvent.ACTION_DOWN -> if(event.x >= thumb.bounds.left && event.x <= thumb.bounds.right && event.y <= thumb.bounds.bottom + 25 && event.y >= thumb.bounds.top + 25) { super.onTouchEvent(event); return true } else return false

            // ACTION_UP is passed on, so the seek bar gets the release and finishes the drag itself.
            MotionEvent.ACTION_UP -> { super.onTouchEvent(event); return true }
        }

        super.onTouchEvent(event)
        return true
    }


    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

    }

}
