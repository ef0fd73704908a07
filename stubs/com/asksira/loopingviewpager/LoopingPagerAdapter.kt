/*
 * Stand-in for the looping view pager library (com.asksira.loopingviewpager, not served here):
 * the PagerAdapter that LoopingViewPager loops over. Subclasses inflate and bind one page per
 * list item. In infinite mode (more than one item) it adds one fake page at each end: page 0
 * shows the last item, page count-1 shows the first, pages 1..size show the items in order.
 */
package com.asksira.loopingviewpager

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

abstract class LoopingPagerAdapter<T>(
    protected val context: Context,
    protected val itemList: ArrayList<T>,
    protected val isInfinite: Boolean
) : PagerAdapter() {

    /** True when the pager shows the fake end pages and loops. */
    val isLooping: Boolean
        get() = isInfinite && itemList.size > 1

    protected abstract fun inflateView(viewType: Int, container: ViewGroup, listPosition: Int): View

    protected abstract fun bindView(convertView: View, listPosition: Int, viewType: Int)

    open fun getItemViewType(listPosition: Int): Int = 0

    fun getListCount(): Int = itemList.size

    /** The index into itemList that pager page [position] shows. */
    fun toListPosition(position: Int): Int {
        val size = itemList.size
        if (size == 0) return 0
        if (!isLooping) return position.coerceIn(0, size - 1)
        return (position - 1 + size) % size
    }

    override fun getCount(): Int = if (isLooping) itemList.size + 2 else itemList.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val listPosition = toListPosition(position)
        val viewType = getItemViewType(listPosition)
        val view = inflateView(viewType, container, listPosition)
        bindView(view, listPosition, viewType)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    // Pages are rebuilt after notifyDataSetChanged.
    override fun getItemPosition(`object`: Any): Int = PagerAdapter.POSITION_NONE
}
