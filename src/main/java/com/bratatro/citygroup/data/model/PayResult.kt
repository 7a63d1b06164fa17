/*
 * Splits a semicolon-separated payment result into segments and fills resultStatus, result and
 * memo from the segments whose names match.
 */
package com.bratatro.citygroup.data.model

class PayResult(rawResult: String) {
    var resultStatus: String? = null
    var result: String? = null
    var memo: String? = null

    init {

        val resultParams = rawResult.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (resultParam in resultParams) {
            if (resultParam.startsWith("resultStatus")) {
                resultStatus = getValue(resultParam, "resultStatus")
            }
            // The equals sign keeps "resultStatus" segments from matching here, since both names
            // start with "result".
            if (resultParam.startsWith("result=")) {
                result = getValue(resultParam, "result")
            }
            if (resultParam.startsWith("memo")) {
                memo = getValue(resultParam, "memo")
            }
        }
    }

    private fun getValue(content: String, key: String): String {
        val prefix = "$key={"
        // Example: "memo={ok}" has the prefix at 0 with length 6 and its last brace at 8, giving
        // "ok".
        return content.substring(content.indexOf(prefix) + prefix.length,
                content.lastIndexOf("}"))
    }
}
