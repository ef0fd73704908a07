/*
 * Shows a list of Filter items as swipeable cards in a looping pager. Each page inflates the
 * filter_card layout and fills it from the matching Filter.
 */
package com.synetra.audiofix.presentation.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.asksira.loopingviewpager.LoopingPagerAdapter
import com.synetra.audiofix.R
import com.synetra.audiofix.domain.model.Filter
import com.synetra.audiofix.utils.inflate

class FilterAdapter(context: Context, itemList: ArrayList<Filter>, isInfinite: Boolean) :
        LoopingPagerAdapter<Filter>(context, itemList, isInfinite) {

    override fun inflateView(viewType: Int, container: ViewGroup, listPosition: Int): View {
        return container.inflate(R.layout.filter_card)
    }

    /**
     * Reads the Filter at listPosition from itemList and copies its title and description into the
     * card's two text views, found by id.
     */
    override fun bindView(convertView: View, listPosition: Int, viewType: Int) {
        val currentFilter = itemList[listPosition]
        convertView.findViewById<TextView>(R.id.filterTitleTextView).text = currentFilter.title
        convertView.findViewById<TextView>(R.id.filterDescriptionTextView).text = currentFilter.description
    }

}
