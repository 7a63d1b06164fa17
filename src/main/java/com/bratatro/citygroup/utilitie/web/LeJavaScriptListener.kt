/*
 * Contract for native web event handlers; the returned string answers the page's prompt.
 */
package com.bratatro.citygroup.utilitie.web

import com.just.agentweb.AgentWeb

interface LeJavaScriptListener {
  fun onWebPageEvent(webView: AgentWeb, type: String, event: WebPageEvent): String

}
