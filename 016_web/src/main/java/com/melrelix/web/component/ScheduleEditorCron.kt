/*
 * Edits a cron-expression schedule through one text field placed in a shared form, with a help
 * panel that starts hidden. An icon inside the field toggles the help panel. Any change to the
 * field's value calls the inherited updateValue(). setPresentationValue copies a CronSchedule's
 * expression into the field. generateModelValue turns the field text back into a CronSchedule, and
 * the binder reports required and syntax errors on the field.
 */
package com.melrelix.web.component

import com.melrelix.core.schedule.CronSchedule
import com.melrelix.core.schedule.Schedule
import com.melrelix.web.util.Intl
import com.melrelix.web.validator.CronExpressionValidator
import com.melrelix.web.validator.RequiredValidator
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.Html
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.formlayout.FormLayout.FormItem
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.dom.ElementFactory
import java.text.ParseException

class ScheduleEditorCron(form: FormLayout) : ScheduleEditor.Editor() {


    /**
     * bind("expression") looks this property up by name, so renaming it breaks the binding when
     * the editor is built.
     */
    data class Item(var expression: String = "")


    private val binder: Binder<Item> = Binder(Item::class.java)

    private val cronField: TextField

    private val cronItem: FormItem

    private val helpIcon: Component

    private val helpField: Div

    private val helpItem: FormItem


    init {
        this.cronField = TextField()
        this.cronField.addClassName("bc-cron")
        // The placeholder lists the fields in the same order as the help table: optional seconds,
        // minute, hour, day of month, month, day of week, optional year.
        this.cronField.placeholder = "[s] m H d M E [y]"
        // This fires for programmatic changes as well, including those made in
        // setPresentationValue, not only for user input.
        this.cronField.addValueChangeListener { this.updateValue() }
        // The validators run in the order added, so an empty field reports the required error
        // before the cron syntax check runs.
        this.binder
                .forField(cronField)
                .withValidator(RequiredValidator())
                .withValidator(CronExpressionValidator(Intl.format("Invalid expression")))
                .bind("expression")
        this.cronItem = form.addFormItem(this.cronField, Intl.format("Expression"))


        this.helpIcon = Icon.HELP.asComponent()
        val helpElement = this.helpIcon.element

        helpElement.classList.add("bc-button");
        helpElement.classList.add("bc-help");
        // toggle the help panel and switch the icon style to match
        helpElement.addEventListener("click") {
            // show is the state the panel is about to take: an open panel gets the "far" icon
            // style and a closed one gets "fas", and the next statement flips visibility to match.
            val show = !helpItem.isVisible
            val classes = helpElement.classList
            if (show) {
                classes.add("far")
                classes.remove("fas")
            } else {
                classes.add("fas")
                classes.remove("far")
            }
            this.helpItem.isVisible = !this.helpItem.isVisible
        }
        // Putting the icon in the suffix makes it render inside the text field's box.
        this.cronField.suffixComponent = this.helpIcon


        this.helpField = Div()
        this.helpField.addClassName("bc-cron")
        val helpTable = Div()
        helpTable.addClassName("bc-grid")
        // Entries go in as pairs, a bold header cell and then its description, one pair for each
        // field named in the placeholder.
        helpTable.add(createHelpEntry(Intl.format("[s]"), header = true))
        helpTable.add(createHelpEntry(Intl.format("Second (0-59) - optional")))
        helpTable.add(createHelpEntry(Intl.format("m"), header = true))
        helpTable.add(createHelpEntry(Intl.format("Minute (0-59)")))
        helpTable.add(createHelpEntry(Intl.format("H"), header = true))
        helpTable.add(createHelpEntry(Intl.format("Hour (0-23)")))
        helpTable.add(createHelpEntry(Intl.format("d"), header = true))
        helpTable.add(createHelpEntry(Intl.format("Day of month (1-31")))
        helpTable.add(createHelpEntry(Intl.format("M"), header = true))
        helpTable.add(createHelpEntry(Intl.format("Month (1-12) or JAN, FEB, MAR,...")))
        helpTable.add(createHelpEntry(Intl.format("E"), header = true))
        helpTable.add(createHelpEntry(Intl.format("Day of week (0-6) Sunday = 0, or SUN, MON, TUE,...")))
        helpTable.add(createHelpEntry(Intl.format("[y]"), header = true))
        helpTable.add(createHelpEntry(Intl.format("Year (1970-2099) - optional")))
        // Html needs exactly one root element, so the text and link are wrapped in a single div.
        val helpReference = Html(Intl.format("<div>For full details see: <a href=\"https://www.scheduler-docs.example/docs/reference/cron-entry.html\" target=\"cron-entry\">Crontab entry</a></div>"))
        this.helpField.add(helpTable, helpReference)
        // The form item has an empty label, so the help content lines up under the expression
        // field without a caption.
        this.helpItem = form.addFormItem(this.helpField, "")
        this.helpItem.isVisible = false
    }


    /**
     * A header entry wraps its text in a strong element and centres it; any other entry is added
     * as a plain text node.
     */
    private fun createHelpEntry(text: String, header: Boolean = false): Div {
        val entry = Div()
        if (header) {
            entry.element.appendChild(ElementFactory.createStrong(text))
            entry.addClassName("text-center")
        }
        else {
            entry.add(text)
        }
        return entry
    }


    /**
     * Whether the editor is shown or hidden, the help panel is collapsed, so it never stays open
     * across a switch.
     */
    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        this.cronItem.isVisible = visible
        this.helpItem.isVisible = false
    }


    /**
     * A null or non-cron schedule clears the field; either way the value listener fires and
     * updateValue runs.
     */
    override fun setPresentationValue(schedule: Schedule?) {
        if (schedule is CronSchedule) {
            this.cronField.value = schedule.expression
        }
        else {
            this.cronField.value = ""
        }
    }


    /**
     * An expression that CronSchedule rejects with ParseException yields null rather than an
     * exception. Exceptions of other types propagate.
     */
    override fun generateModelValue(): Schedule? {
        return try {
            CronSchedule(this.cronField.value)
        }
        catch (ex: ParseException) {
            null
        }
    }


}
