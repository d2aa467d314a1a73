/*
 * A list editor of PropertyBean rows, each shown as a PropertyField, built on ListField.
 * setJobType sets the allowed property types and pushes them into every existing row, and newField
 * gives them to each new row. Each new row also starts with the type last chosen in any row. The
 * inner Validator walks the entries, marks rows with blank or duplicate names directly on their
 * fields, and returns one pass/fail result for the whole list.
 */
package com.melrelix.web.component

import com.melrelix.core.Property
import com.melrelix.core.job.Job
import com.melrelix.web.data.PropertyBean
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.UI
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class PropertiesField : ListField<PropertyBean, PropertyField>() {

    /**
     * The latest non-null value seen by any row's listener. Its type seeds the next new row.
     */
    private var lastValue = Property()
    private val types = mutableListOf<Property.Type>()

    init {
        element.classList.add("bc-property-list")
    }

    /**
     * A null job type leaves the list empty, so rows get no types. Otherwise the rows get the
     * job's types with UNSET appended last.
     */
    fun setJobType(jobType: Job.Type?) {
        types.clear()
        if (jobType != null) {
            types.addAll(Job.getPropertyTypes(jobType))
            types.add(Property.Type.UNSET)
        }

        // Row updates run inside UI.access on the current UI.
        UI.getCurrent().also {
            it.access {
                entries.forEach { e -> e.field.setTypes(types) }
            }
        }
    }

    override fun newField(editable: Boolean) =
            PropertyBean()
                    .apply {
                        value.type = lastValue.type
                    }.let { b ->
                        PropertyField(editable).apply {
                            setTypes(types)
                            value = b
                            addValueChangeListener {
                                // Null values are ignored, so lastValue keeps the previous value.
                                if (it.value != null) {
                                    lastValue = it.value.value
                                }
                            }
                        }
                    }

    /**
     * A row counts as valid only when its name is non-null and non-empty. A whitespace-only name
     * passes here, even though Validator treats it as blank.
     */
    override fun isValid(field: PropertyField) =
            field.value?.value?.name?.isNotEmpty() ?: false

    inner class Validator : com.vaadin.flow.data.binder.Validator<List<PropertyBean>> {

        override fun apply(properties: List<PropertyBean>?, context: ValueContext?): ValidationResult {
            // A set, so repeated problems collapse into one entry. Only whether it is empty
            // decides the result.
            val errors = mutableSetOf<Error>()
            val names = mutableSetOf<String>()

            this@PropertiesField.also { propertiesField ->
                propertiesField.entries.forEach {
                    // Skips the trailing new-entry row while it is empty. Once the user types into
                    // it, it is checked like the others.
                    if (it != propertiesField.newEntry || propertiesField.newEntry?.field?.let {
                                it.isEmpty.not()
                            } ?: true) {
                        it.field.also { propertyField ->
                            propertyField.value.value.name.also { name ->

                                when {
                                    // A blank name marks the field invalid but leaves its
                                    // errorMessage unchanged.
                                    name.isNullOrBlank() -> {
                                        UI.getCurrent().also {
                                            it.access {
                                                propertyField.isInvalid = true
                                            }
                                        }
                                        errors.add(Error.INVALID)
                                    }
                                    else -> if (names.add(name).not()) {
                                        errors.add(Error.DUPLICATE)
                                        UI.getCurrent().also {
                                            it.access {
                                                propertyField.errorMessage = Intl.format("Duplicate property")
                                                propertyField.isInvalid = true
                                            }
                                        }
                                    } else {
                                        // Only the message is cleared here; isInvalid is left as
                                        // it was.
                                        UI.getCurrent().also {
                                            it.access {
                                                propertyField.errorMessage = ""
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result carries no per-row detail; the errors appear on the rows themselves.
            return if (errors.isEmpty()) {
                ValidationResult.ok()
            } else {
                ValidationResult.error("")
            }
        }
    }
}
