/*
 * Stand-in for the Selnodex payments SDK (server-backed, not served here): the purchaser's state,
 * access levels by name (e.g. "premium").
 */
package com.selnodex.models

data class PurchaserInfoModel(
    val profileId: String,
    val accessLevels: Map<String, AccessLevelInfoModel>
)
