/*
 * Stand-in for the looping view pager library (com.asksira.loopingviewpager, not served here):
 * a ViewPager that loops when its LoopingPagerAdapter is infinite. When the pager settles on one
 * of the adapter's fake end pages it jumps, without animation, to the real page showing the same
 * item. indicatorPosition is the index of the current item in the adapter's list; the
 * IndicatorPageChangeListener hears when it changes and how far a scroll has gone.
 */
package com.asksira.loopingviewpager

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

class LoopingViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    interface IndicatorPageChangeListener {
        fun onIndicatorPageChange(newIndicatorPosition: Int)
        fun onIndicatorProgress(selectingPosition: Int, progress: Float)
    }

    private var indicatorListener: IndicatorPageChangeListener? = null
    private var lastIndicatorPosition = 0
    private var scrollState = ViewPager.SCROLL_STATE_IDLE

    private val loopingAdapter: LoopingPagerAdapter<*>?
        get() = adapter as? LoopingPagerAdapter<*>

    /** Index in the adapter's item list of the current page. */
    val indicatorPosition: Int
        get() = toListPosition(currentItem)

    init {
        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if (positionOffset > 0f) {
                    indicatorListener?.onIndicatorProgress(toListPosition(position + 1), positionOffset)
                }
            }

            override fun onPageSelected(position: Int) {
                val newIndicatorPosition = toListPosition(position)
                if (newIndicatorPosition != lastIndicatorPosition) {
                    lastIndicatorPosition = newIndicatorPosition
                    indicatorListener?.onIndicatorPageChange(newIndicatorPosition)
                }
                // Selected without a scroll (setCurrentItem(i, false)): nothing settles later.
                if (scrollState == ViewPager.SCROLL_STATE_IDLE) post { jumpFromFakePage() }
            }

            override fun onPageScrollStateChanged(state: Int) {
                scrollState = state
                if (state == ViewPager.SCROLL_STATE_IDLE) jumpFromFakePage()
            }
        })
    }

    fun setIndicatorPageChangeListener(listener: IndicatorPageChangeListener?) {
        indicatorListener = listener
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        super.setAdapter(adapter)
        // Starts on the first item without telling the listener.
        lastIndicatorPosition = 0
        if ((adapter as? LoopingPagerAdapter<*>)?.isLooping == true) setCurrentItem(1, false)
    }

    private fun toListPosition(position: Int): Int =
        loopingAdapter?.toListPosition(position) ?: position

    private fun jumpFromFakePage() {
        val looping = loopingAdapter ?: return
        if (!looping.isLooping) return
        val count = looping.count
        when (currentItem) {
            0 -> setCurrentItem(count - 2, false)
            count - 1 -> setCurrentItem(1, false)
        }
    }
}
