/*
 * Routes prompt messages from an AgentWeb page to native handlers. parseWebPageEvent turns the
 * message into a WebPageEvent, and onWebPageEvent picks a handler by its type: one of three
 * listener singletons, closing the page, or the login redirect. Any other type goes to the
 * listener stored for that AgentWeb by setJsListener. All listener maps are keyed by the
 * AgentWeb's hashCode, so unRegistListener clears that key both here and in each singleton.
 */
package com.bratatro.citygroup.utilitie.web

import android.app.Activity
import android.text.TextUtils
import android.util.SparseArray
import android.webkit.JsPromptResult
import com.bratatro.citygroup.request.NetworkError
import com.bratatro.citygroup.request.Result
import com.bratatro.citygroup.request.converter.CodeErrorException
import com.bratatro.citygroup.utilitie.utils.ClassUtil
import com.just.agentweb.AgentWeb

object JsManager {

  /**
   * Fallback listeners for types not handled by name, one per AgentWeb hashCode.
   */
  private val mTypeListenerMap: SparseArray<LeJavaScriptListener> = SparseArray()
  private var TYPE_CLOSE_PAGE: String = "closePage"
  private var USER_UN_LOGIN: String = "unLogin"
  /**
   * Returns true only when the message parses and has a non-empty type; the handler's string then
   * confirms the prompt. Otherwise the prompt is cancelled.
   */
  fun parseWebPageEvent(webView: AgentWeb, message: String, result: JsPromptResult?): Boolean {

    val data: WebPageEvent? = WebPageEvent.parseWebPageData(message)
    data?.let {
      if (!TextUtils.isEmpty(data.type)) {

        val type: String = data.type
        val resultData: String? = onWebPageEvent(webView, type, data);
        result?.confirm(resultData)
        return true
      } else {
        result?.cancel()
        return false
      }
    } ?: let {
      result?.cancel()
      return false
    }
  }


  /**
   * Returns an empty string for closePage, for unLogin, and for an unknown type with no registered
   * listener.
   */
  fun onWebPageEvent(webView: AgentWeb, type: String, event: WebPageEvent): String {
    var result = ""
    when (type) {
      ChoseImageJsListener.SELF_LISTENER_TYPE -> {
        result = ChoseImageJsListener.instance.onWebPageEvent(webView, type, event)
      }
      GetUserInfoJsListener.SELF_LISTENER_TYPE -> {
        result = GetUserInfoJsListener.instance.onWebPageEvent(webView, type, event)
      }
      ShareAppJsListener.SELF_LISTENER_TYPE -> {
        result = ShareAppJsListener.instance.onWebPageEvent(webView, type, event)
      }
      TYPE_CLOSE_PAGE -> {
        // If reading or casting the activity fails, the exception is dropped and the result stays
        // empty.
        try {
          // AgentWeb keeps its hosting activity in the private field "mActivity"
          val act = ClassUtil.getPrivateParameter(webView, "mActivity") as Activity
          act.finish()
        } catch (e: Exception) {
        }
      }
      USER_UN_LOGIN -> {
        try {
          val act = ClassUtil.getPrivateParameter(webView, "mActivity") as Activity
          // Reports a 400 result with a "please go to login" message through NetworkError before
          // closing the page.
          NetworkError.error(act, CodeErrorException(Result().apply {
            resultCode = 400
            resultMessage = "请前往登录"
          }))
          act.finish()
        } catch (e: Exception) {
        }
      }
      else -> {
        val webListener = mTypeListenerMap[webView.hashCode()]
        webListener?.let {
          result = it.onWebPageEvent(webView, type, event)
        }
      }
    }
    return result;
  }

  /**
   * Replaces any listener already stored for this AgentWeb.
   */
  fun setJsListener(webView: AgentWeb, listener: LeJavaScriptListener) {
    mTypeListenerMap.put(webView.hashCode(), listener)
  }

  /**
   * Unlike setJsListener, this attaches an observer inside one of the three singletons. Any other
   * type is ignored, and a null listener keeps the previous one.
   */
  fun setJsReuseListener(webView: AgentWeb, jsListenerType: String, listener: LeJavaScriptListener?) {
    when (jsListenerType) {
      ChoseImageJsListener.SELF_LISTENER_TYPE -> {
        ChoseImageJsListener.instance.setJsListener(webView, listener)
      }
      GetUserInfoJsListener.SELF_LISTENER_TYPE -> {
        GetUserInfoJsListener.instance.setJsListener(webView, listener)
      }
      ShareAppJsListener.SELF_LISTENER_TYPE -> {
        ShareAppJsListener.instance.setJsListener(webView, listener)
      }

    }
  }

  fun unRegistListener(webView: AgentWeb) {
    mTypeListenerMap.remove(webView.hashCode())
    ChoseImageJsListener.instance.unRegisterListener(webView)
    GetUserInfoJsListener.instance.unRegisterListener(webView)
    ShareAppJsListener.instance.unRegisterListener(webView)

  }

}
