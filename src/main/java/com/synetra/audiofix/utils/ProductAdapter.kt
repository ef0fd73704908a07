/*
 * Fills each list row with a product's title, price and description. It inflates the item_product
 * layout only when no recycled view is offered.
 */
package com.synetra.audiofix.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.synetra.audiofix.R

internal class ProductAdapter(context: Context, products: List<Product>) :
    ArrayAdapter<Product>(context, R.layout.item_product, products) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row when one is given; inflating with attachToRoot false lets the
        // list attach the row itself.
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.item_product, parent, false)
        val product = getItem(position)
        view.findViewById<TextView>(R.id.title)?.text = product?.title
        view.findViewById<TextView>(R.id.price)?.text = product?.price
        view.findViewById<TextView>(R.id.description)?.text = product?.description
        return view
    }
}
