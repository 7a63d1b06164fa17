/*
 * Holds only an activity id, which fastjson sets through the empty constructor.
 */
package com.bratatro.citygroup.data.model

import com.alibaba.fastjson.annotation.JSONCreator

class EhuActivity {

    var activityId: Long = 0L

    @JSONCreator
    constructor() : super()

}
