/*
 * Formats each byte as 0x plus two uppercase hex digits, giving [0x0A 0xFF] by default.
 */
@file:JvmName("ExtensionsKt")

package com.synetra.audiofix.utils

@JvmOverloads
fun ByteArray.toHexString(separator: CharSequence = " ",
                          prefix: CharSequence = "[", postfix: CharSequence = "]") : String
        = joinToString(separator,prefix, postfix) { String.format("0x%02X", it) }
