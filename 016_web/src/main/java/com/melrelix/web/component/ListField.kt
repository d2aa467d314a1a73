/*
 * A form field whose value is a list, each element edited by a field that the subclass builds in
 * newField and wraps in a ListEntry row with action icons. While the field is writable, a trailing
 * "bc-unsaved" entry stays at the bottom. Once it holds a non-empty value that isValid accepts,
 * fieldUpdated promotes it and appends a fresh one. setPresentationValue rebuilds all rows from a
 * list, and generateModelValue collects them back. Most UI changes run inside
 * UI.getCurrent().access, so a current UI must exist.
 */
package com.melrelix.web.component

import com.melrelix.web.util.Editable
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.orderedlayout.FlexComponent
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.textfield.TextField

abstract class ListField<T : Any?, F : CustomField<T>> : CustomField<List<T>>(), Editable {
	private var editable = true

	override fun isEditable() = editable

	override fun setEditable(editable: Boolean) {
		this.editable = editable
	}

	val entries: MutableList<ListEntry> = mutableListOf()
	var newEntry: ListEntry? = null

	init {
		// The field starts read-only, so no trailing entry exists until setReadOnly(false) is
		// called.
		isReadOnly = true
	}

	private val content: Div = Div().apply {
		setWidthFull()
		addClassName("bc-list")
	}
	private val errorField = Div().apply {
		element.setAttribute("part", "error-message")
		setWidthFull()
		isVisible = false
	}
	var error: String? = ""
		set(value) {
			field = value
			// Both null and an empty string hide the error message.
			if (value.isNullOrEmpty())
				errorField.isVisible = false
			else {
				errorField.text = value
				errorField.isVisible = true
			}
		}
	/**
	 * A read-only empty text box that stands in for the list when no rows are shown.
	 */
	private val placeHolder = TextField().apply {
		isReadOnly = true
		setWidthFull()
		content.add(this)
	}

	// Attaches the list and its error message to this field on first access
	private val instantiated by lazy {
		setWidthFull()
		add(content)
		add(errorField)
		true
	}

	init {
		// Reading instantiated runs the lazy block once, attaching the list and error area before
		// the first value is set.
		if (!instantiated)
			throw Exception("Unexpected instantiation failure")
		value = emptyList()
	}

	abstract fun newField(editable: Boolean): F
	abstract fun isValid(field: F): Boolean

	/**
	 * With updateValue false, the model value is not recomputed; setPresentationValue relies on
	 * this while rebuilding.
	 */
	fun add(value: T, updateValue: Boolean = true) {
		UI.getCurrent().access {
			val field = newField(isEditable())
			field.value = value
			field.isReadOnly = isReadOnly
			field.addValueChangeListener { _ -> fieldUpdated(field) }
			val entry = ListEntry(field)
			entries.add(entry)
			// The content starts with the placeholder, so with a trailing entry present, index
			// entries.size - 1 lands just above it. For example, with the placeholder and one
			// trailing entry, entries grows to 2 and the new row goes in at index 1.
			if (newEntry == null)
				content.add(entry)
			else
				content.addComponentAtIndex(entries.size - 1, entry)
			placeHolder.isVisible = false
			if (updateValue)
				updateValue()
		}
	}

	private fun addNewEntry() {
		val previous: ListEntry? = newEntry
		if (previous != null) {
			val previousField = previous.field
			// An empty or invalid trailing entry is kept as is and no second one is added.
			if (previousField.isEmpty || !isValid(previousField))
				return
			previous.removeClassName("bc-unsaved")
			previous.deleteButton?.isVisible = true
			UI.getCurrent().access { updateValue() }
		}
		val field = newField(isEditable())
		field.isReadOnly = isReadOnly
		field.addValueChangeListener { _ -> fieldUpdated(field) }
		val entry = ListEntry(field)
		entry.addClassName("bc-unsaved")
		entry.deleteButton?.isVisible = false
		entries.add(entry)
		newEntry = entry
		UI.getCurrent().access { content.add(newEntry) }
	}

	private fun removeNewEntry() {
		val previous: ListEntry? = newEntry
		if (previous != null) {
			entries.remove(previous)
			newEntry = null
			UI.getCurrent().access { content.remove(previous) }
		}
	}

	private fun fieldUpdated(field : F) {
		// Editing the trailing field tries to promote it; every edit then recomputes the list
		// value.
		if (field == newEntry?.field) {
			addNewEntry()
		}
		UI.getCurrent().access {
			updateValue()
		}
	}

	protected fun delete(entry: ListEntry) {
		entries.remove(entry)
		content.remove(entry)
		placeHolder.isVisible = entries.isEmpty()
		updateValue()
	}

	override
	fun setReadOnly(readOnly: Boolean) {
		// A field that is not editable can never leave read-only mode.
		if (!isEditable() && !readOnly)
			return
		super.setReadOnly(readOnly)
		UI.getCurrent().access {
			if (readOnly)
				removeNewEntry()
			else
				addNewEntry()
			for (entry in entries) {
				entry.isReadOnly = readOnly
			}
			// An editable list shows its trailing entry instead, so the placeholder appears only
			// when read-only and empty.
			placeHolder.isVisible = readOnly && entries.isEmpty()
		}
	}

	override
	fun setPresentationValue(newPresentationValue: List<T>?) {
		UI.getCurrent().access {
			removeNewEntry()
			for (entry in entries) {
				content.remove(entry)
			}
			entries.clear()
			if (!newPresentationValue.isNullOrEmpty()) {
				for (value in newPresentationValue) {
					add(value, false)
				}
			}
			if (!isReadOnly)
				addNewEntry()
			placeHolder.isVisible = entries.isEmpty()
		}
	}

	override fun generateModelValue(): MutableList<T> {
		val value: MutableList<T> = mutableListOf()
		for (entry in entries) {
			// The trailing entry counts only once its field is non-empty.
			if (entry.isVisible && !(entry == newEntry && entry.field.isEmpty))
				value.add(entry.value)
		}
		return value
	}

	/**
	 * Lays out the field next to its action icons, which are hidden while the field is read-only.
	 */
	inner class ListEntry(val field : F) : HorizontalLayout() {
		init {
			isSpacing = false
			themeList.add("spacing-s")
			alignItems = FlexComponent.Alignment.END
			add(field)
		}

		private val actionButtons = Div().apply {
			addClassName("bc-action-icons")
			isVisible = !field.isReadOnly
			this@ListEntry.add(this)
		}
		var deleteButton: Component? = null
		val value : T
			get() = this.field.value
		var isReadOnly : Boolean = field.isReadOnly
			set(value) {
				// Inside this setter, field is the Boolean backing field and this.field is the
				// wrapped editor; nothing happens unless the value changes.
				if (value != field) {
					field = value
					UI.getCurrent().access {
						actionButtons.isVisible = !value && this.field.isVisible
						this.field.isReadOnly = value
					}
				}
			}

		init {
			if (field is HasActions) {
				for (element in field.getActionButtons()) {
					actionButtons.add(element)
				}
			}
			// A field that implements HasActions can refuse the delete icon through canDelete.
			if (field !is HasActions || field.canDelete()) {
				deleteButton = Icon.MINUS_CIRCLE.asComponent().apply {
					element.classList.add("bc-action-icon")
					element.classList.add("bc-action-delete")
					element.setAttribute("aria-label", Intl.format("Delete event"))
					Tooltip.set(this, Intl.format("Delete event"))
					element.addEventListener("click") { UI.getCurrent().access { delete(this@ListEntry) } }
					actionButtons.add(this)
				}
			}
		}
	}

	interface HasActions {
		fun canDelete(): Boolean
		fun getActionButtons(): List<Component>
	}

	protected enum class Error(val message: String) {
		DUPLICATE(Intl.format("Duplicate")),
		INVALID(Intl.format("Invalid")),
		;

		/**
		 * Returns the localized message, so an Error shows its text wherever it is printed.
		 */
		override fun toString(): String {
			return message
		}
	}
}
