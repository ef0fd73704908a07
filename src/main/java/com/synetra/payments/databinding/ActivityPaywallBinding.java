/*
 * Binds the paywall screen's layout to typed references: a LinearLayout root plus fifteen child
 * views, among them buttons, text links, a product RecyclerView, an error panel and a progress
 * frame. Callers either inflate the layout through one of the two inflate methods, both of which
 * end in bind, or pass an already inflated root straight to bind. bind resolves every child by ID
 * and only then calls the private constructor, so a built instance never holds a null view. Fields
 * are final and set once, so the binding stays tied to the view tree it was built from.
 */
package com.synetra.payments.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synetra.payments.R;

/**
 * Public fields give direct access to each child; the root stays private and is reached through
 * getRoot.
 */
public final class ActivityPaywallBinding implements ViewBinding {
    public final Button button;
    public final ImageView close;
    public final TextView description;
    public final LinearLayout error;
    public final Button errorButton;
    public final TextView faq;
    public final TextView header;
    public final ConstraintLayout paywall;
    public final TextView privacy;
    public final RecyclerView products;
    public final FrameLayout progress;
    public final LinearLayout ratingBar;
    public final TextView restore;
    /**
     * The same object bind received, cast to LinearLayout; getRoot returns it unchanged.
     */
    private final LinearLayout rootView;
    public final TextView terms;
    public final TextView title;

    /**
     * Private, so bind is the only way to get an instance, and it has already checked every
     * argument for null.
     */
    private ActivityPaywallBinding(LinearLayout rootView, Button button, ImageView close, TextView description, LinearLayout error, Button errorButton, TextView faq, TextView header, ConstraintLayout paywall, TextView privacy, RecyclerView products, FrameLayout progress, LinearLayout ratingBar, TextView restore, TextView terms, TextView title) {
        this.rootView = rootView;
        this.button = button;
        this.close = close;
        this.description = description;
        this.error = error;
        this.errorButton = errorButton;
        this.faq = faq;
        this.header = header;
        this.paywall = paywall;
        this.privacy = privacy;
        this.products = products;
        this.progress = progress;
        this.ratingBar = ratingBar;
        this.restore = restore;
        this.terms = terms;
        this.title = title;
    }

    /**
     * Narrows the ViewBinding return type to LinearLayout, so callers get the root without
     * casting.
     */
    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates with no parent and without attaching; with a null parent the inflater has nothing
     * to build layout parameters from, so the root's parent-dependent layout attributes are not
     * applied.
     */
    public static ActivityPaywallBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ActivityPaywallBinding inflate(LayoutInflater layoutInflater, ViewGroup parent, boolean attachToParent) {
        // Always passes false for attaching, so the inflater returns the layout's own root rather
        // than parent; parent only supplies matching layout parameters here.
        View root = layoutInflater.inflate(R.layout.activity_paywall, parent, false);
        // Attaching is done by hand instead; parent must be non-null whenever attachToParent is
        // true, or addView throws a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityPaywallBinding bind(View view) {
        // id is reassigned before each lookup, so when a lookup returns null it still holds that
        // view's ID for the error message; e.g. if close is absent the chain stops at the second
        // check with id equal to R.id.close.
        int id = R.id.button;
        Button button = (Button) ViewBindings.findChildViewById(view, id);
        if (button != null) {
            id = R.id.close;
            ImageView close = (ImageView) ViewBindings.findChildViewById(view, id);
            if (close != null) {
                id = R.id.description;
                TextView description = (TextView) ViewBindings.findChildViewById(view, id);
                if (description != null) {
                    id = R.id.error;
                    LinearLayout error = (LinearLayout) ViewBindings.findChildViewById(view, id);
                    if (error != null) {
                        id = R.id.error_button;
                        Button errorButton = (Button) ViewBindings.findChildViewById(view, id);
                        if (errorButton != null) {
                            id = R.id.faq;
                            TextView faq = (TextView) ViewBindings.findChildViewById(view, id);
                            if (faq != null) {
                                id = R.id.header;
                                TextView header = (TextView) ViewBindings.findChildViewById(view, id);
                                if (header != null) {
                                    id = R.id.paywall;
                                    ConstraintLayout paywall = (ConstraintLayout) ViewBindings.findChildViewById(view, id);
                                    if (paywall != null) {
                                        id = R.id.privacy;
                                        TextView privacy = (TextView) ViewBindings.findChildViewById(view, id);
                                        if (privacy != null) {
                                            id = R.id.products;
                                            RecyclerView products = (RecyclerView) ViewBindings.findChildViewById(view, id);
                                            if (products != null) {
                                                id = R.id.progress;
                                                FrameLayout progress = (FrameLayout) ViewBindings.findChildViewById(view, id);
                                                if (progress != null) {
                                                    id = R.id.ratingBar;
                                                    LinearLayout ratingBar = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                                    if (ratingBar != null) {
                                                        id = R.id.restore;
                                                        TextView restore = (TextView) ViewBindings.findChildViewById(view, id);
                                                        if (restore != null) {
                                                            id = R.id.terms;
                                                            TextView terms = (TextView) ViewBindings.findChildViewById(view, id);
                                                            if (terms != null) {
                                                                id = R.id.title;
                                                                TextView title = (TextView) ViewBindings.findChildViewById(view, id);
                                                                if (title != null) {
                                                                    // Reached only when all fifteen lookups succeeded;
                                                                    // the cast assumes bind was given this layout's
                                                                    // LinearLayout root and throws ClassCastException
                                                                    // otherwise.
                                                                    return new ActivityPaywallBinding((LinearLayout) view, button, close, description, error, errorButton, faq, header, paywall, privacy, products, progress, ratingBar, restore, terms, title);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Every failed check falls through to here; later views are never looked up, so only the
        // first missing ID is reported even when several are absent.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
