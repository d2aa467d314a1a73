package com.melrelix.web.converter

import com.melrelix.core.Name
import com.melrelix.web.data.NameData
import com.vaadin.flow.data.binder.Result
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.converter.Converter
import java.net.URISyntaxException

/**
 * Name converter for use in Vaadin [Binder]
 *
 * @param data A data provider for the name tree
 * @param group Whether the name is selectable as a group
 */
class NameConverter constructor(
        var data: NameData? = null,
        var group: Boolean = false
): Converter<String, Name> {

    override fun convertToModel(value: String?,
                                context: ValueContext?): Result<Name?> {
        return if (value == null || value.isEmpty()) {
            Result.ok(null)
        } else {
            try {
                Result.ok(Name(value))
            } catch (e: URISyntaxException) {
                // Before reporting the parse error, the bound component's bc-warning class is
                // removed.
                context?.component?.get()?.element?.apply {
                    classList.remove("bc-warning")
                }
                Result.error(e.message)
            }
        }
    }

    override fun convertToPresentation(value: Name?,
                                       context: ValueContext?): String {
        // Group names get a trailing "/" unless this converter selects groups or the name is ROOT.
        return if (value == null) "" else value.toString() + (if (data?.isGroup(value) == true && !group && value != Name.ROOT) "/" else "")
    }
}
