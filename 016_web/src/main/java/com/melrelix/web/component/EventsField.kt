package com.melrelix.web.component

import com.melrelix.core.Name
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Status
import com.melrelix.web.converter.NameConverter
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.melrelix.web.validator.NameValidator
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

// Field with a list of job conditions.
class EventsField(var job: Name? = null, var hasSchedule: Boolean = false) :
    ListField<Condition, EventField>() {

    // Store the last field value so when we add a new one we can copy these
    // fields. Kept per field instance.
    private var lastValue = Condition().apply { result = Status.Result.SUCCESS }

    var validator = Validator()
    private var nameConverter = NameConverter()
    private var nameValidator = NameValidator()
    var data: NameData? = null
        set(value) {
            nameConverter.data = value
            nameValidator.data = value
            field = value
        }
    init {
        setEditable(false)
    }

    init {
        element.classList.add("bc-event-list")
    }

    /**
     * Only type, state, result and maxAge are copied, so each new entry starts with a blank job
     * name.
     */
    override fun newField(editable: Boolean): EventField {
        val value = Condition()
        value.type = lastValue.type
        value.state = lastValue.state
        value.result = lastValue.result
        value.maxAge = lastValue.maxAge
        return EventField(nameConverter).apply {
            this.value = value
            // Every edit becomes the template for the next new entry.
            addValueChangeListener { lastValue = it.value }
        }
    }

    override fun isValid(field: EventField): Boolean {
        val name = field.value?.job
        return name != null && name.toString().isNotEmpty()
    }

    // Validates the entries of the list and sets their error messages.
    inner class Validator : com.vaadin.flow.data.binder.Validator<List<Condition?>> {
        override fun apply(value: List<Condition?>?, context: ValueContext?): ValidationResult {
            val errors = mutableSetOf<Error>()
            val jobs = mutableSetOf<Name>()

            // Checks the entries' own fields rather than the value passed in, so each field can
            // get its own message.
            for (entry in entries) {
                // Blank new field is valid
                if (entry == newEntry && newEntry?.field?.isEmpty == true) {
                    continue
                }

                val field = entry.field
                val event = field.value!!
                val name = event.job
                var error = ""

                // Name cannot be blank
                if (name == null) {
                    // A missing name fails validation without setting a message on the field.
                    errors.add(Error.INVALID)
                    continue
                }

                // Name cannot be self
                if (name == job) {
                    error = Intl.format("Cannot refer to self")
                    errors.add(Error.INVALID)
                }
                // Job with trigger(s) cannot have a schedule
                else if (hasSchedule && event.type == Condition.Type.ANY) {
                    error = Intl.format("Job cannot have both schedules and triggers")
                    errors.add(Error.INVALID)
                } else {
                    // Duplicate and job-type checks run only when data is set, and only for names
                    // that passed the self and trigger checks.
                    data?.also { data ->
                        // Cannot refer to the same job twice
                        if (!jobs.add(name)) {
                            error = Intl.format("Duplicate job")
                            errors.add(Error.DUPLICATE)
                        }

                        // Wildcard names are never looked up, since they need not match one
                        // existing job.
                        if (!name.isWildcard) {
                            // Name must be a job if it exists
                            if (data.exists(name) && !data.isJob(name)) {
                                error = Intl.format("Not a job")
                                errors.add(Error.INVALID)
                            }
                        }
                        // It is invalid for an 'all' event to have a recursive name
                        // like "folder/prefix.*"
                        else if (event.type == Condition.Type.ALL && name.isWildcardRecursive) {
                            error = Intl.format("Job conditions cannot be recursive")
                            errors.add(Error.INVALID)
                        }
                    }
                }

                // Set field error message
                val errorMessage = error
                // Also runs with an empty message, which clears an earlier error on the field.
                ui.get().access { field.errorMessage = errorMessage }
            }

            // The overall message stays empty because each field shows its own error.
            return if (errors.isEmpty()) ValidationResult.ok() else ValidationResult.error("")
        }
    }
}
