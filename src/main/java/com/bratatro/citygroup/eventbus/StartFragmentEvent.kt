/*
 * Event payload pairing a BaseFragment with a request code, defaulting to 0.
 */
package com.bratatro.citygroup.eventbus

import com.bratatro.citygroup.base.BaseFragment

class StartFragmentEvent(var fragment: BaseFragment, var requestCode: Int = 0)
