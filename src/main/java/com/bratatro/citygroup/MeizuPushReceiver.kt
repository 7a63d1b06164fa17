/*
 * Declares a Meizu push receiver that adds nothing to its Umeng base class.
 */
package com.bratatro.citygroup

import com.umeng.message.meizu.UmengMeizuPushReceiver

class MeizuPushReceiver : UmengMeizuPushReceiver()
