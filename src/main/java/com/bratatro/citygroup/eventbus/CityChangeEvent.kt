/*
 * Event payload holding one read-only Address.City value.
 */
package com.bratatro.citygroup.eventbus

import com.bratatro.citygroup.data.model.Address

class CityChangeEvent(val city: Address.City)
