/*
 * Binds one product row layout, rooted at a ConstraintLayout, to its six child views: a check
 * image and five text views. Both inflate methods end in bind, which looks up each child by ID in
 * a fixed order and builds the binding only when all are present, otherwise throwing with the name
 * of the first missing ID. Fields are final, so an instance stays tied to the row it was built
 * from.
 */
package com.synetra.payments.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synetra.payments.R;

public final class PaymentItemProductBinding implements ViewBinding {
    public final ImageView check;
    public final TextView description;
    public final TextView period;
    public final TextView price;
    private final ConstraintLayout rootView;
    public final TextView textView3;
    public final TextView title;

    private PaymentItemProductBinding(ConstraintLayout rootView, ImageView check, TextView description, TextView period, TextView price, TextView textView3, TextView title) {
        this.rootView = rootView;
        this.check = check;
        this.description = description;
        this.period = period;
        this.price = price;
        this.textView3 = textView3;
        this.title = title;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static PaymentItemProductBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static PaymentItemProductBinding inflate(LayoutInflater layoutInflater, ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching so the row itself is returned, with layout parameters derived
        // from parent; addView then runs only when requested, which needs a non-null parent.
        View root = layoutInflater.inflate(R.layout.payment_item_product, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static PaymentItemProductBinding bind(View view) {
        // Tracks the ID of the current lookup; if price is missing, for instance, id is R.id.price
        // when the chain exits and that name goes into the exception.
        int id = R.id.check;
        ImageView check = (ImageView) ViewBindings.findChildViewById(view, id);
        if (check != null) {
            id = R.id.description;
            TextView description = (TextView) ViewBindings.findChildViewById(view, id);
            if (description != null) {
                id = R.id.period;
                TextView period = (TextView) ViewBindings.findChildViewById(view, id);
                if (period != null) {
                    id = R.id.price;
                    TextView price = (TextView) ViewBindings.findChildViewById(view, id);
                    if (price != null) {
                        id = R.id.textView3;
                        TextView textView3 = (TextView) ViewBindings.findChildViewById(view, id);
                        if (textView3 != null) {
                            id = R.id.title;
                            TextView title = (TextView) ViewBindings.findChildViewById(view, id);
                            if (title != null) {
                                // The root cast assumes view is this layout's ConstraintLayout
                                // root; any other type throws ClassCastException.
                                return new PaymentItemProductBinding((ConstraintLayout) view, check, description, period, price, textView3, title);
                            }
                        }
                    }
                }
            }
        }
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
