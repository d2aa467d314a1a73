/*
 * Maps text to a java.net.URL and back: null or empty text gives no URL, and a null URL shows as
 * empty text.
 */
package com.melrelix.web.converter

import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.net.MalformedURLException
import java.net.URL

class URLConverter : Converter<String, URL> {
    override fun convertToModel(value: String?,
                                context: ValueContext?): Result<URL?> {
        return if (value.isNullOrEmpty()) {
            Result.ok(null)
        } else {
            try {
                // Text without a known protocol is rejected here: "example.com" throws
                // MalformedURLException, which is returned as a binder error with its message.
                Result.ok(URL(value))
            } catch (e: MalformedURLException) {
                Result.error(e.message)
            }
        }
    }

    override fun convertToPresentation(value: URL?,
                                       context: ValueContext?): String {
        return value?.toString() ?: ""
    }
}
