/*
 * Observer helper: stateChanged notifies each added Listener in insertion order and passes the
 * current source, which is mutable and may be null.
 */
package com.melrelix.web.util

import com.vaadin.flow.component.Component

class StateChangeListener(var source: Component? = null) {
  val listeners: MutableList<Listener> = mutableListOf()

  fun add(listener: Listener) {
    listeners.add(listener)
  }

  fun stateChanged() {
    listeners.forEach {
      it.stateChanged(source)
    }
  }

  fun interface Listener {
    fun stateChanged(source: Component?)
  }
}
