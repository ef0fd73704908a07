/*
 * Exception type that carries only a message and adds no fields of its own.
 */
package com.synetra.audiofix.domain.model.error

class PurchaseQueryError(message: String) : Exception(message)
