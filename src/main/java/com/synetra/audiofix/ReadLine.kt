/*
 * A function object that reads the next line, stores it in the shared ObjectRef, and returns it,
 * giving null at the end of the stream.
 */
package com.synetra.audiofix

import java.io.BufferedReader
import kotlin.jvm.internal.Ref

internal class ReadLine(private val reader: BufferedReader, private val read: Ref.ObjectRef<String?>, private val builder: StringBuilder) : (() -> String?) {
    override

    fun invoke(): String? {
        read.element = reader.readLine()

        return read.element
    }

}
