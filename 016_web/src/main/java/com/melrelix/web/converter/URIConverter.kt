/*
 * Maps text to a java.net.URI and back: null or empty text gives no URI, and a null URI shows as
 * empty text.
 */
package com.melrelix.web.converter

import com.melrelix.core.NetUtils
import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.net.URI
import java.net.URISyntaxException

class URIConverter : Converter<String, URI> {
    override fun convertToModel(value: String?,
                                context: ValueContext?): Result<URI?> {
        return if (value.isNullOrEmpty()) {
            Result.ok(null)
        } else {
            try {
                // The text goes through NetUtils.encodeBraces before the URI constructor parses
                // it, and any URISyntaxException is returned as a binder error with its message.
                Result.ok(URI(NetUtils.encodeBraces(value)))
            } catch (e: URISyntaxException) {
                Result.error(e.message)
            }
        }
    }

    override fun convertToPresentation(value: URI?,
                                       context: ValueContext?): String {
        return value?.toString() ?: ""
    }
}
