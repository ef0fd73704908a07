/*
 * Plain Exception subclass that holds only the message passed in.
 */
package com.synetra.audiofix.error

class PurchaseError(message: String) : Exception(message)
