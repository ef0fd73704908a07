/*
 * Holds a nullable title and description, which toString prints together.
 */
package com.synetra.audiofix.models

class Filter(var title: String?, var description: String?) {

    override fun toString(): String {
        return "Filter(title=$title, description=$description)"
    }
}
