/*
 * Kotlin extension helpers that shorten view inflation, visibility switching, click listener setup
 * and typed system service lookup.
 */
package com.synetra.audiofix.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat

fun ViewGroup.inflate(resource: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(resource, this, attachToRoot)
}

fun View.show() { visibility = View.VISIBLE }

fun View.hide() { visibility = View.GONE }

fun View.visible(): Boolean = visibility == View.VISIBLE

fun View.invisible() { visibility = View.INVISIBLE }

/**
 * The reified type selects the service class; the !! throws a NullPointerException when the
 * context has no service of that type.
 */
inline fun <reified T: Any>Context.systemService(): T = ContextCompat.getSystemService(this, T::class.java)!!

infix fun View.click(listener: (View) -> Unit) = setOnClickListener { listener(it) }

fun View.longClick(listener: (View) -> Boolean) = setOnLongClickListener { listener(it) }
