/*
 * Exception type that carries only a message and adds no fields of its own.
 */
package com.synetra.audiofix.domain.model.error

class PurchaseError(message: String) : Exception(message)
