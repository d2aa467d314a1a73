/*
 * Radio-group editor for every job Mode, guarded by a lock toggle made of two icons. While locked
 * or disabled, the radio group is read-only, and clicking the closed lock unlocks it. A user's
 * choice is written straight to the model value and relocks the field while the lock is shown.
 * Hiding the lock through lockIsVisible also unlocks the field, so it stays editable.
 */
package com.melrelix.web.component

import com.melrelix.core.job.Job.Mode
import com.melrelix.web.util.access
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.data.renderer.TextRenderer

class JobModeField : CustomField<Mode>() {

    private val layout: Div = Div()
    /**
     * The setter shows exactly one of the two icons and keeps the radio group read-only while
     * locked or disabled.
     */
    var locked: Boolean = true
        set(value) {
            field = value

            access {
                lockedIcon.isVisible = value
                unLockedIcon.isVisible = !value
                modeField.isReadOnly = value || !isEnabled
            }
        }

    private val modeField: RadioButtonGroup<Mode>
    private val lockField: Div
    private val lockedIcon: Span
    private val unLockedIcon: Span

    var lockIsVisible: Boolean = true
        set(value) {
            field = value
            locked = value
            lockField.isVisible = value
        }

    private val helperTextField: HtmlText

    init {
        layout.addClassName("bc-job-mode")
        layout.addClassName("bc-flex-horizontal")
        layout.setWidthFull()
        add(layout)

        modeField = RadioButtonGroup()

        val modes = Mode.values().asList()
        modeField.setItems(modes)

        modeField.setRenderer(TextRenderer<Mode> { it.label })

        // Only client events reach the model value here, so programmatic assignments from
        // setPresentationValue are not reported back as user edits.
        modeField.addValueChangeListener {
            if (it.isFromClient) {
                setModelValue(it.value, true)

                if (lockIsVisible) {
                    locked = true
                }
            }
        }
        layout.add(modeField)

        lockField = Div()

        lockedIcon = Icon.LOCK_CLOSED.asComponent()
        unLockedIcon = Icon.LOCK_OPEN.asComponent()

        lockedIcon.addClassName("bc-action-unlock")
        lockedIcon.element.setAttribute("aria-label", "Unlock")
        // Unlocking is refused on a disabled field, while locking below works in any state.
        lockedIcon.element.addEventListener("click") {
            if (isEnabled) {
                locked = false
            }
        }

        unLockedIcon.addClassName("bc-action-lock")
        unLockedIcon.element.setAttribute("aria-label", "Lock")
        unLockedIcon.element.addEventListener("click") {
            locked = true
        }

        lockField.add(lockedIcon, unLockedIcon)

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
     * Helper text goes into this field's own container below the radio group, and the parent
     * setter is not called. Null or blank text hides it.
     */
    override fun setHelperText(helperText: String?) {
        if (helperText == null || helperText.isBlank()) {
            helperTextField.isVisible = false
        } else {
            helperTextField.setText(helperText)
            helperTextField.isVisible = true
        }
    }

    override fun setPresentationValue(newPresentationValue: Mode?) {
        // Clearing first makes the next assignment count as a change even when the mode is the
        // same. A null value is shown as DISABLED.
        modeField.value = null
        modeField.value = if (newPresentationValue == null) Mode.DISABLED else newPresentationValue
        // Any newly loaded value starts out locked while the lock is visible.
        locked = lockIsVisible
    }

    override fun generateModelValue(): Mode {
        return modeField.value
    }

}
