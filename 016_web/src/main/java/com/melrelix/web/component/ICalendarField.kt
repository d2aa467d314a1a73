/*
 * Edits a single calendar URI through an editable combo box, resolving each URI to calendar data
 * and caching the results in a map keyed by URI. The suggestions are the default calendars plus
 * those in the supplied name data. A typed value is parsed, loaded and added to the list only if
 * it loads. The current item is shared by the listeners, the binder and the validator, so each
 * listener replaces it before revalidating. Once a valid entry is chosen, typing custom values is
 * switched off.
 */
package com.melrelix.web.component

import com.melrelix.core.calendar.ICalendarData
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Tooltip
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.combobox.ComboBox
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import java.net.URI
import java.net.URISyntaxException

class ICalendarField(data: NameData?) : CustomField<URI>() {

    data class Item(
        var uri: URI? = null,
        var icalendar: ICalendarData? = null,
        var error: String? = null
    ) {

        fun isValid(): Boolean {
            // An empty URI counts as valid, while a set URI is valid only after its calendar data
            // has loaded.
            return uri == null || icalendar != null
        }

        fun validate(): ValidationResult {
            return if (isValid()) {
                ValidationResult.ok()
            } else {
                // Reports the recorded load error, or empty text if no error was recorded.
                ValidationResult.error(error ?: "")
            }
        }
    }

    /**
     * Holds every known URI and is also read by the label generator, so the combo labels follow
     * whatever is cached here.
     */
    private var items = mutableMapOf<URI, Item>()

    private var item: Item = Item()

    /**
     * Stays true until a valid value is chosen; after that, the value listener reverts invalid
     * selections instead of accepting them.
     */
    private var newField = true

    var data: NameData? = data
        set(value) {
            field = value
            setItems()
        }

    private val binder: Binder<Item> = Binder(Item::class.java)

    private val content = Div()
    private val valueWrapper = Div()
    private val valueField: ComboBox<URI> = ComboBox()

    var isDuplicate = false
        set(value) {
            field = value
            // Runs through the current UI's access, which applies the change while holding the
            // session lock.
            UI.getCurrent().access {
                valueField.isInvalid = value
            }
        }

    init {
        binder.bean = Item()

        setWidthFull()
        add(content)

        valueWrapper.setWidthFull()
        content.add(valueWrapper)

        valueField.isPreventInvalidInput = true
        valueField.setWidthFull()
        // Shows the calendar name once it has loaded, and otherwise falls back to the raw URI
        // text.
        valueField.setItemLabelGenerator { uri ->
            items[uri]?.icalendar?.name ?: uri.toString()
        }
        setItems()

        binder.forField(valueField)
            .withValidator(Validator())
            .asRequired()
            .bind("uri")

        valueField.addBlurListener {
            // Clearing the box and leaving it resets the shared item to an empty one, so a stale
            // URI is not validated.
            if (valueField.value == null && item.uri != null) {
                item = getItem(valueField.value)
                binder.readBean(item)
            }
        }

        valueField.addCustomValueSetListener { event ->
            val uri = try {
                // On a syntax error, shows the parser's message and returns without changing the
                // item or the binder.
                URI(event.detail)
            } catch (e: URISyntaxException) {
                valueField.errorMessage = e.message
                valueField.isInvalid = true
                return@addCustomValueSetListener
            }
            item = getItem(uri)
            // Only a calendar that loaded is cached as a suggestion and locks the box to list
            // values.
            if (item.icalendar != null) {
                item.uri?.let {
                    items[it] = item
                }
                valueField.setAllowCustomValue(false)
                newField = false
            }
            binder.readBean(item)
            binder.validate()
        }

        valueField.addValueChangeListener { event ->
            val uri = event.value

            item = getItem(uri)

            // An invalid pick after a valid one restores the old value, which fires this listener
            // again with that value.
            if (item.isValid()) {
                valueField.setAllowCustomValue(false)
                newField = false
            } else if (!newField) {
                valueField.value = event.oldValue
            } else if (newField && uri == null) {
                item = Item()
                binder.readBean(item)

            }
            binder.validate()

            updateValue()
        }

        valueWrapper.add(valueField)
    }

    private fun setItems() {
        for (icalendar in ICalendarData.defaultCalendars.values) {
            items[icalendar.uri] = Item(icalendar.uri, icalendar)
        }

        val icalendars = mutableMapOf<String, ICalendarData>()
        data?.icalendars?.values?.forEach {
            // The key starts with the name, so the sorted map orders by name and then by URI, for
            // example "Holidays:…" before "Work:…".
            icalendars["${it.name}:${it.uri}"] = it
        }
        for (icalendar in icalendars.toSortedMap().values) {
            items[icalendar.uri] = Item(icalendar.uri, icalendar)
        }

        // Entries are only added, never removed, so URIs from earlier data stay in the list.
        valueField.setItems(items.keys)

        // Reselects the current URI after the items have been replaced.
        item.uri?.also {
            valueField.value = it
        }
    }

    fun isValid(): Boolean {
        return item.isValid()
    }

    private fun getItem(uri: URI?): Item {
        if (uri == null) {
            return Item()
        }
        // An unknown URI gets a fresh item that is not stored here, and an invalid item is retried
        // on every call.
        val found = items[uri] ?: Item(uri)
        if (!found.isValid()) {
            try {
                found.icalendar = ICalendarData(uri)
            } catch (e: Exception) {
                // A failed load keeps its message, which validate() then reports.
                found.error = e.message
            }
        }
        return found
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        valueField.isReadOnly = readOnly

        if (readOnly) {
            item.icalendar?.also {
                // When read-only, the tooltip shows the loaded calendar's text, or is cleared if
                // nothing has loaded.
                Tooltip.set(valueWrapper, it.toString(), Tooltip.TEXT_CONFIG)
            } ?: Tooltip.clear(valueWrapper)
        } else {
            Tooltip.clear(valueWrapper)
        }
    }

    override fun setPresentationValue(uri: URI?) {
        item = getItem(uri)
        // Custom input stays allowed only while the URI has not resolved to a calendar.
        valueField.setAllowCustomValue(item.icalendar == null)
        binder.readBean(item)
    }

    override fun generateModelValue(): URI? {
        return valueField.value
    }

    inner class Validator : com.vaadin.flow.data.binder.Validator<URI> {

        override fun apply(value: URI?, context: ValueContext?): ValidationResult {
            // Ignores the value it is passed and reports on the shared current item, which the
            // listeners have already updated.
            return item.validate()
        }
    }
}
