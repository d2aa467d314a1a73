/*
 * Describes an icon as a list of CSS classes and turns it into either a DOM element or a Vaadin
 * component, each carrying bc-icon followed by those classes. The companion holds shared
 * instances: the logo icons use a single class, and the rest pair a style class such as fas or far
 * with an fa- icon class.
 */
package com.melrelix.web.component

import com.vaadin.flow.component.Component
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.dom.Element

class Icon(
    vararg val classes: String
) {
    /**
     * These instances hold only class names, so one can back any number of icons, because each
     * as... call builds a new node.
     */
    companion object {
        val TONBO = Icon("icon-logo-small")
        val MELRELIX = Icon("icon-logo")
        val MELRELIX_LANDSCAPE = Icon("icon-logo-large")

        val ACLS = Icon("fas", "fa-shield-alt")
        val CALENDAR = Icon("far", "fa-calendar-alt")
        val CLOCK = Icon("fas", "fa-clock")
        val CLOSE = Icon("fas", "fa-window-close")
        val ELLIPSIS = Icon("fas", "fa-ellipsis-h")
        val FORWARD = Icon("fas", "fa-forward")
        val ITEM_CREATE = Icon("fas", "fa-file")
        val ITEM_COPY = Icon("fas", "fa-copy")
        val JOB_FLOW = Icon("fas", "fa-sitemap")
        val HISTORY = Icon("fas", "fa-history")
        val HOME = Icon("fas", "fa-home")
        val INHERIT = Icon("fas", "fa-arrow-circle-up")
        val JOB = Icon("fas", "fa-cog")
        val JOB_OUTPUT = Icon("fas", "fa-upload")
        val LOCK_CLOSED = Icon("fas", "fa-lock")
        val LOCK_OPEN = Icon("fas", "fa-lock-open")
        val MINUS_CIRCLE = Icon("fas", "fa-minus-circle")
        val PROPERTIES = Icon("fas", "fa-code")
        val PUBLIC = Icon("fas", "fa-eye")
        val REFRESH = Icon("fas", "fa-sync")
        val HELP = Icon("fas", "fa-question-circle")
        val SECRET = Icon("fas", "fa-eye-slash")
        val SHOUT = Icon("fas", "fa-bullhorn")
        val SERVER = Icon("fas", "fa-server")
        val START = Icon("fas", "fa-play")
        val STOP = Icon("fas", "fa-stop")
        val TERMINAL = Icon("fas", "fa-terminal")
        val TRASH = Icon("fas", "fa-trash-alt")
        val USER = Icon("fas", "fa-user")
    }

    /**
     * Each call returns a fresh i element with bc-icon placed before the given classes. For
     * example, CLOCK gives class="bc-icon fas fa-clock".
     */
    fun asElement(): Element {
        val element = Element("i")
        element.classList.add("bc-icon")
        element.classList.addAll(classes)
        return element
    }

    /**
     * Applies the same classes as asElement, but on a Span, for places that need a Component, such
     * as the lock icons in JobModeField.
     */
    fun asComponent(): Component {
        val component = Span()
        component.classNames.add("bc-icon")
        component.classNames.addAll(classes)
        return component
    }
}
