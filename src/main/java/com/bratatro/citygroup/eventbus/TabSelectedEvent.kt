package com.bratatro.citygroup.eventbus

/**
 * Posted when a bottom tab is selected, or reselected at its root; position is the tab index.
 */
class TabSelectedEvent(val position: Int)
