/*
 * Plain Exception subclass that holds only the message passed in.
 */
package com.synetra.audiofix.error

class PurchaseQueryError(message: String) : Exception(message)
