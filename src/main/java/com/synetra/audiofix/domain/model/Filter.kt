/*
 * Mutable title and description pair; toString prints both, nulls included.
 */
package com.synetra.audiofix.domain.model

class Filter(var title: String?, var description: String?) {

    override fun toString(): String {
        return "Filter(title=$title, description=$description)"
    }
}
