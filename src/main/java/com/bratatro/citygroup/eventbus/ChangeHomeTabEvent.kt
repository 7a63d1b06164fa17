package com.bratatro.citygroup.eventbus

/**
 * Asks MainFragment to switch to the bottom tab at position (0 = home).
 */
class ChangeHomeTabEvent(val position: Int)
