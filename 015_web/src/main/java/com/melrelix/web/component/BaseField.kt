/*
 * Base for custom form fields that validate themselves: validate() runs the current generated
 * model value through the Validator apply method each subclass supplies. Helpers build numbered
 * element ids and help-text entries.
 */
package com.melrelix.web.component

import com.vaadin.flow.component.Component
import com.vaadin.flow.component.Html
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.Validator
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.dom.ElementFactory

abstract class BaseField<T>(defaultValue: T? = null) : CustomField<T>(defaultValue), HasValidator<T>, Validator<T> {

    var canBeEmpty: Boolean = false

    /**
     * Builds an id of the form prefix-index, so prefix "rule" and index 3 give "rule-3". With the
     * default null prefix, no id is set.
     */
    fun setId(index: Int) {
        getIdPrefix()?.let { setId("$it-$index") }
    }

    open fun getIdPrefix(): String? {
        return null
    }

    fun createHelpEntry(text: String, header: Boolean = false, html: Boolean = false): Component {
        if (html) {
            // Vaadin's Html needs one root element, so the text is wrapped in a div. The header
            // flag has no effect in this branch.
            return Html("<div>${text}</div>")
        } else {
            val entry = Div()
            if (header) {
                entry.element.appendChild(ElementFactory.createStrong(text))
                entry.addClassName("text-center")
            } else {
                entry.add(text)
            }

            return entry
        }
    }

    override fun validate(): ValidationResult {
        return apply(generateModelValue(), ValueContext(this))
    }

    override fun clearValidation() {
        super<HasValidator>.clearValidation()
    }

}
