package com.bratatro.citygroup.utilitie.utils

import android.widget.EditText

object EditTextUtil {
    /**
     * Marks the field with the error message and moves the focus to it.
     */
    fun setError(editText: EditText, message: String) {
        editText.error = message
        editText.requestFocus()
    }
}
