package com.synetra.audiofix

/**
 * Preference key marking whether the player screen has been opened before.
 */
private const val PREF_PLAYER_FIRST_RUN = "playerFirstRun"
private const val EXTRA_FROM_STORAGE_ACCESS = "fromStorageAccess"
private const val TAG = "PlayerActivity"
