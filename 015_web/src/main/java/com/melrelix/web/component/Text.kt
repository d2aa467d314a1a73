/*
 * Renders multi-line text as a styled Div. Each addLine call appends one child Div, puts a br
 * element between lines, and turns inline tagged fragments into real markup while keeping the rest
 * as plain text. setLines clears earlier content before adding the new lines.
 */
package com.melrelix.web.component

import com.melrelix.core.StringUtils
import com.vaadin.flow.component.Html
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.dom.ElementFactory
import java.util.regex.Pattern

class Text : Div() {

    init {
        classNames.add("bc-text-area")
    }

    fun clear() {
        removeAll()
    }

    fun addLine(line: String, vararg classes: String) = addLine(line, classes.asList())

    fun addLine(value: String, classes: Collection<String>): Div {
        val div = Div()

        if (classes.isNotEmpty()) {
            div.element.classList.addAll(classes)
        }

        // no line break before the first line
        var empty = true
        // \R matches any line break sequence, so CRLF, LF and CR input all split the same way. A
        // blank line still gets its br but adds no content.
        value.split("\\R".toRegex()).forEach {
            if (!empty) {
                div.element.appendChild(ElementFactory.createBr())
            }

            if (!it.isBlank()) {
                StringUtils.split(it, htmlPattern, true, false).forEach {
                    // Only pieces that start with < and end with > become Html components.
                    // Everything else is added as escaped text.
                    if (it.startsWith("<") && it.endsWith(">"))
                        div.add(Html(it))
                    else
                        div.add(it)
                }
            }
            empty = false
        }
        add(div)
        return div
    }

    fun addLines(lines: List<String>, vararg classes: String): Div = addLine(lines.joinToString("\n"), classes.asList())

    fun setLines(lines: List<String>, vararg classes: String): Div {
        clear()
        return addLines(lines, *classes)
    }

    companion object {
        /**
         * Matches a tag made of letters, its attributes, at least one character of content and the
         * same closing tag through the backreference. For example, "<b>x</b>" matches but
         * "<b></b>" does not.
         */
        val htmlPattern = Pattern.compile("<([a-z]+)[^>]*>.+?</\\1>", Pattern.CASE_INSENSITIVE)
    }
}
