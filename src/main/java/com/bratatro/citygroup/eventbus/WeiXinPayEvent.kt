/*
 * Event payload carrying a single read-only integer state.
 */
package com.bratatro.citygroup.eventbus

class WeiXinPayEvent(val state: Int)
