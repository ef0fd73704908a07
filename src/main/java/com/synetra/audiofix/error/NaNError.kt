/*
 * Plain Exception subclass that carries only the message given to it.
 */
package com.synetra.audiofix.error

class NaNError(message : String) : Exception(message)
