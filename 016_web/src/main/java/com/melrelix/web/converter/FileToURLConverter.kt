/*
 * Turns a File into a URL by putting the file scheme in front of its path, and turns a URL back
 * into a File built from the URL's path part.
 */
package com.melrelix.web.converter

import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.io.File
import java.net.URL

class FileToURLConverter : Converter<File, URL> {
    override fun convertToModel(value: File?, context: ValueContext?): Result<URL?> {
        return try {
            // The path is not escaped, so File("/tmp/x") gives file:/tmp/x; a null File gives a
            // null URL.
            Result.ok(value?.let { URL("file:$value") })
        } catch (e: Exception) {
            Result.error(Intl.format("Invalid path: %s", value.toString()))
        }
    }

    override fun convertToPresentation(
        value: URL?,
        context: ValueContext?
    ): File {
        // A null URL becomes File(""), because the shown value cannot be null.
        return File(value?.path ?: "")
    }
}
