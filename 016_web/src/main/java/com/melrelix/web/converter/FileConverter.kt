/*
 * Maps text input to a java.io.File and back: null or empty text becomes a null file, and a null
 * file shows as empty text.
 */
package com.melrelix.web.converter

import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.io.File

class FileConverter : Converter<String, File> {
    override fun convertToModel(value: String?,
                                context: ValueContext?): Result<File?> {
        return try {
            // Whitespace-only text is not empty, so it is trimmed into a File with an empty path
            // rather than null.
            if (value.isNullOrEmpty()) Result.ok(null)
            else Result.ok(File(value.trim()))
        } catch (e: Exception) {
            Result.error(e.message)
        }
    }

    override fun convertToPresentation(value: File?,
                                       context: ValueContext?): String {
        return value?.toString() ?: ""
    }
}
