/*
 * Shows text as HTML by wrapping it in a span; getText returns the stored raw string. A null text
 * is stored as empty, and unchanged text skips rebuilding the child.
 */
package com.melrelix.web.component

import com.vaadin.flow.component.HasText
import com.vaadin.flow.component.Html
import com.vaadin.flow.component.html.Span

/** A Span with text that may contain HTML in it. */
class HtmlText(text: String = "") : Span(), HasText {
    private var text: String = ""

    init {
        setText(text)
    }

    override fun getText(): String = text

    override fun setText(text: String?) {
        if (this.text != (text ?: "")) {
            this.text = text ?: ""
            removeAll()
            add(Html("<span>${this.text}</span>"))
        }
    }
}
