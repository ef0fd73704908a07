/*
 * Stand-in for the Selnodex payments SDK (server-backed, not served here): one access level of a
 * purchaser and the store product that unlocked it.
 */
package com.selnodex.models

data class AccessLevelInfoModel(
    val id: String,
    val isActive: Boolean,
    val vendorProductId: String
)
