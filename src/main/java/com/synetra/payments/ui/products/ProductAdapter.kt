/*
 * Shows products in a RecyclerView with one row marked as selected, starting with the last row.
 * Tapping a row moves the selection to that row and passes the product to the callback. It then
 * rebinds every row so that only the new row appears selected.
 */
package com.synetra.payments.ui.products

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.selnodex.models.ProductModel
import com.synetra.payments.databinding.PaymentItemProductBinding

class ProductAdapter(
    private val items: List<ProductModel>,
    private val callback: (ProductModel) -> Unit,
) : RecyclerView.Adapter<ProductAdapter.ProductViewHolder>() {

    /**
     * Index into items of the selected row. With three items it starts at 2. With an empty list it
     * is -1, and selectedProduct cannot be read.
     */
    private var selectedPosition = items.size - 1

    val selectedProduct: ProductModel
        get() = items[selectedPosition]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = PaymentItemProductBinding.inflate(inflater, parent, false)
        return ProductViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    override fun getItemCount() = items.size

    inner class ProductViewHolder(
        private val binding: PaymentItemProductBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: ProductModel) {
            val productTitle = getProductTitle(item)
            val productDesc = item.localizedDescription
            // The description is hidden when it is empty or only repeats the cleaned title, for
            // example title "Gold" with description "gold".
            val hasDescription = productDesc.isNotEmpty() && !productDesc.equals(productTitle, ignoreCase = true)

            binding.title.text = productTitle
            binding.description.isVisible = hasDescription
            binding.description.text = productDesc
            binding.period.text = item.localizedSubscriptionPeriod
            binding.price.text = item.localizedPrice

            // Selected state is worked out again on every bind, so the click handler must refresh
            // the rows for the highlight to move.
            binding.root.isSelected = selectedPosition == bindingAdapterPosition
            binding.root.setOnClickListener {
                selectedPosition = bindingAdapterPosition

                callback(selectedProduct)
                // A full refresh is needed because the row that was selected before also has to
                // lose its selected state.
                notifyDataSetChanged()
            }
        }

        // Drops a trailing " (...)" suffix from the localized title.
        private fun getProductTitle(productModel: ProductModel): String {
            // The leftmost start is tried first, so "Pro (Monthly) (App)" loses everything from
            // the first " (" and becomes "Pro". A title that does not end in ")" is left
            // unchanged.
            val regex = Regex("(?> \\(.+?\\))$")
            return regex
                .replace(productModel.localizedTitle, "")
                .trim()
        }
    }
}
