/*
 * Event payload holding a mutable, nullable list of RedPacket items.
 */
package com.bratatro.citygroup.eventbus

import com.bratatro.citygroup.data.model.RedPacket

class RedPacketEvent(var list: List<RedPacket>?)
