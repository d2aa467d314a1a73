/*
 * Shows text as a column of div blocks, one per addLine call, where line breaks become br elements
 * and complete HTML elements such as <b>x</b> render as markup; the addLines and setLines variants
 * join their lists with newlines and pass them to addLine, and setLines clears the existing blocks
 * first.
 */
package com.melrelix.web.component

import com.melrelix.core.StringUtils
import com.vaadin.flow.component.Html
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.dom.ElementFactory
import java.util.regex.Pattern

class Text : Div() {
    companion object {

        // Matches a complete element such as <b>...</b>, so it can be rendered as HTML
        val htmlPattern: Pattern = Pattern.compile("<([a-z]+)[^>]*>.+?</\\1>", Pattern.CASE_INSENSITIVE)
    }

    init {
        classNames.add("bc-text-area")
    }

    fun clear() {
        removeAll()
    }

    fun addLine(line: String, vararg classes: String): Div = addLine(line, classes.asList())

    /**
     * Builds one div from the value and appends it; "a\n\nb" gives a, br, br, b, because a blank
     * line adds only its br.
     */
    fun addLine(value: String, classes: Collection<String>): Div {
        val p = Div()
        if (classes.isNotEmpty()) {
            p.element.classList.addAll(classes)
        }
        var first = true
        for (line in value.split("\\R".toRegex())) {
            if (!first) {
                p.element.appendChild(ElementFactory.createBr())
            }
            if (line.isNotBlank()) {
                // Pieces that start with < and end with > are added as Html, and the rest are
                // added as plain text.
                val texts = StringUtils.split(line, htmlPattern, true, false)
                for (text in texts) {
                    if (text.startsWith("<") && text.endsWith(">")) {
                        p.add(Html(text))
                    } else {
                        p.add(text)
                    }
                }
            }
            first = false
        }
        add(p)
        return p
    }

    fun addLines(lines: List<String>, vararg classes: String) {
        addLine(lines.joinToString("\n"), classes.asList())
    }

    fun addLines(lines: List<String>, classes: Collection<String>) {
        addLine(lines.joinToString("\n"), classes)
    }

    fun setLines(lines: List<String>, vararg classes: String) {
        clear()
        addLines(lines, *classes)
    }

    fun setLines(lines: List<String>, classes: Collection<String>) {
        clear()
        addLine(lines.joinToString("\n"), classes)
    }
}
