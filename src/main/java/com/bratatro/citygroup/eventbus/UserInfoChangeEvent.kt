/*
 * Event payload holding a mutable, nullable User value.
 */
package com.bratatro.citygroup.eventbus

import com.bratatro.citygroup.data.model.User

class UserInfoChangeEvent(var user: User?)
