package com.bratatro.citygroup.base

/**
 * Base of the three bottom-tab containers in MainFragment; each one loads its page as the root of
 * its own child stack.
 */
abstract class BaseMainFragment : BaseFragment()
