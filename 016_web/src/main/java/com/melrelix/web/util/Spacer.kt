/*
 * Supplies empty Div blocks that create spacing through a single CSS class taken from Styles. The
 * private constructor forces callers through the companion factories, and each factory maps a size
 * name to its class.
 */
package com.melrelix.web.util

import com.melrelix.web.util.Styles.SPACE_EXTRA_LARGE
import com.melrelix.web.util.Styles.SPACE_EXTRA_SMALL
import com.melrelix.web.util.Styles.SPACE_LARGE
import com.melrelix.web.util.Styles.SPACE_MEDIUM
import com.melrelix.web.util.Styles.SPACE_SMALL
import com.melrelix.web.util.Styles.SPACE_THIN
import com.vaadin.flow.component.html.Div

class Spacer private constructor(style: String) : Div() {
  init {
    this.addClassName(style)
  }

  companion object {
    /**
     * Returns Div rather than Spacer, so callers only ever see a plain Div.
     */
    fun thin(): Div {
      return Spacer(SPACE_THIN)
    }

    fun extraSmall(): Div {
      return Spacer(SPACE_EXTRA_SMALL)
    }

    fun small(): Div {
      return Spacer(SPACE_SMALL)
    }

    fun medium(): Div {
      return Spacer(SPACE_MEDIUM)
    }

    fun large(): Div {
      return Spacer(SPACE_LARGE)
    }

    fun extraLarge(): Div {
      return Spacer(SPACE_EXTRA_LARGE)
    }
  }
}
