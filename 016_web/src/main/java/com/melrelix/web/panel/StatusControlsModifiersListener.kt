package com.melrelix.web.panel

import com.melrelix.web.util.Modifiers

/**
 * This is a simple modifiers listener which reacts to the value of the Alt key changing by
 * updating the status controls Start button.
 */
class StatusControlsModifiersListener(
    private val statusControls: JobPanel.StatusControls) : Modifiers.Listener {
  /**
   * Only Alt matters, and Control and Shift are ignored. Every modifier change refreshes the Start
   * button.
   */
  override fun modifiersChanged(alt: Boolean, control: Boolean, shift: Boolean) {
    statusControls.updateStartButton(alt)
  }
}
