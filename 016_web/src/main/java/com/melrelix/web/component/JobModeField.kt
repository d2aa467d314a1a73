/*
 * Edits a job Mode with radio buttons for every Mode, labelled by its label, plus a lock toggle
 * and an optional helper text underneath. The radio group starts read-only. Clicking the closed
 * lock unlocks it (only while the field is enabled), and clicking the open lock locks it again. A
 * change in the radio group becomes the model value and relocks the field while the lock is shown.
 * Icon and read-only updates go through UI.getCurrent().access, so a current UI must exist when
 * they run.
 */
package com.melrelix.web.component

import com.melrelix.core.job.Job.Mode
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.data.renderer.ComponentRenderer
import com.vaadin.flow.data.renderer.TextRenderer

class JobModeField : CustomField<Mode>() {
    private val layout = Div()
    private val modeField: RadioButtonGroup<Mode>
    private val lockField: Div
    private val lockedIcon: Component
    private val unLockedIcon: Component
    private val helperTextField: HtmlText

    init {
        layout.addClassName("bc-job-mode")
        layout.addClassName("bc-flex-horizontal")
        layout.setWidthFull()
        add(layout)
        modeField = RadioButtonGroup()
        val modes = Mode.values().asList()
        modeField.setItems(modes)
        modeField.setRenderer(TextRenderer<Mode> { it.label } as ComponentRenderer<Component, Mode>)
        modeField.value = value
        // This also fires when setPresentationValue changes modeField, so a value set from code
        // relocks the field as well.
        modeField.addValueChangeListener {
            UI.getCurrent().access {
                setModelValue(generateModelValue(), false)
                if (lockIsVisible) {
                    locked = true
                }
            }
        }
        layout.add(modeField)
        lockField = Div()
        lockedIcon = Icon.LOCK_CLOSED.asComponent()
        unLockedIcon = Icon.LOCK_OPEN.asComponent()
        // Unlocking is refused while the field is disabled, but locking always works.
        lockedIcon.element.addEventListener("click") {
            if (isEnabled) {
                locked = false
            }
        }
        unLockedIcon.element.addEventListener("click") {
            locked = true
        }
        lockField.add(lockedIcon, unLockedIcon)
        unLockedIcon.isVisible = false
        // Matches the initial locked = true: the closed icon shows, the open one is hidden and the
        // group is read-only.
        modeField.isReadOnly = true
        lockField.element.style.set("margin-left", "auto")
        layout.add(lockField)
        helperTextField = HtmlText()
        val container = Div()
        container.addClassName("bc-helper-text")
        helperTextField.isVisible = false
        container.add(helperTextField)
        add(container)
    }

    /**
     * The initializer assigns the field without calling the setter, which is why init sets up the
     * icons and read-only state itself.
     */
    var locked = true
        set(value) {
            field = value
            UI.getCurrent().access {
                lockedIcon.isVisible = value
                unLockedIcon.isVisible = !value
                // A disabled field stays read-only even when unlocked.
                modeField.isReadOnly = value || !isEnabled
            }
        }

    /**
     * Hiding the lock also unlocks the field, so the mode stays editable with no toggle; showing
     * it locks again.
     */
    var lockIsVisible: Boolean = true
        set(value) {
            field = value
            locked = value
            lockField.isVisible = value
        }

    override fun setHelperText(helperText: String?) {
        // A null or blank text only hides the helper and keeps the previous text.
        if (helperText.isNullOrBlank()) {
            helperTextField.isVisible = false
        } else {
            helperTextField.text = helperText
            helperTextField.isVisible = true
        }
    }

    override fun setPresentationValue(newPresentationValue: Mode?) {
        UI.getCurrent().access {
            // A null value is shown as DISABLED. Because the model value is read back from
            // modeField, DISABLED is what generateModelValue then returns.
            val mode = newPresentationValue ?: Mode.DISABLED
            modeField.value = mode
        }
    }

    override fun generateModelValue(): Mode {
        return modeField.value
    }
}
