/*
 * Builds and shows three kinds of AlertDialog at once: a newsletter prompt whose subscribe action
 * the caller supplies, a rate-us prompt that opens this app's store page, and a plain message with
 * OK. Each one can be cancelled by touching outside it. The Context passed in must be able to host
 * a dialog window.
 */
package com.synetra.audiofix.utils

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.synetra.audiofix.R

object DialogUI {
    fun NewsLetterDialog(c: Context, positiveListener: DialogInterface.OnClickListener) {
        val builder = AlertDialog.Builder(c)
        builder.setView(R.layout.content_newsletter)

        builder.setPositiveButton(c.getString(R.string.newsletter_button_subscribe), positiveListener)
        // Skip only dismisses; everything subscribe does is left to positiveListener.
        builder.setNegativeButton(c.getString(R.string.newsletter_button_skip)) { dialogInterface, _ -> dialogInterface.dismiss() }

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    fun RateUsDialog(c: Context) {
        // Inflated with a null parent because the dialog attaches the view itself.
        val view = LayoutInflater.from(c).inflate(R.layout.content_rateus, null, false)

        // The app name fills the format argument of rateus_text_content.
        view.findViewById<TextView>(R.id.rateus_msg_textview).text =
                c.getString(R.string.rateus_text_content, c.getString(R.string.app_name))

        val builder = AlertDialog.Builder(c, R.style.AppTheme_DialogStyle)
        builder.setTitle(R.string.rateus_title)
        builder.setView(view)

        // The store URL is built from the PlayStoreUrl format string with this app's package name
        // as its argument.
        builder.setPositiveButton(c.getString(R.string.rateus_positive_button)) { dialogInterface, _ ->
            c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(c.getString(R.string.PlayStoreUrl, c.packageName))))
            dialogInterface.dismiss()
        }

        builder.setNegativeButton(c.getString(R.string.rateus_negative_button)) { dialogInterface, _ -> dialogInterface.dismiss() }

        val dialog = builder.create()
        // Dialog buttons exist only once the dialog is shown, so the positive button is styled in
        // the show listener; getButton called before show returns null.
        dialog.setOnShowListener {
            val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            button.setTextColor(Color.WHITE)

            button.background = ContextCompat.getDrawable(c, R.drawable.alert_positive_button_drawable)
            button.invalidate()
            button.isFocusable = true
            button.isFocusableInTouchMode = true
            // Requesting focus makes the positive button the initially focused control.
            button.requestFocus()
        }

        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    fun showInfoDialog(context: Context, info: String?) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setMessage(info)
        // A null listener is enough, because AlertDialog dismisses itself when a button is
        // pressed.
        builder.setPositiveButton(android.R.string.ok, null)
        val dialog: AlertDialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }
}
