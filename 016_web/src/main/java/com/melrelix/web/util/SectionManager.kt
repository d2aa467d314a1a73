/*
 * Groups registered form components into sections keyed by any id, with the manager itself keying
 * a default section that is always shown. show rebuilds the visible set from that default plus the
 * given ids, hides every other component and turns off validators on hidden ones. setEnabled
 * switches every component except those added with canEnable false.
 */
package com.melrelix.web.util

import com.vaadin.flow.component.Component
import com.vaadin.flow.component.HasEnabled
import com.vaadin.flow.data.binder.Binder.Binding

class SectionManager {
  private val sections: MutableMap<Any, MutableSet<Component>> = mutableMapOf()
  private val components: MutableMap<Component, Binding<*, *>?> = mutableMapOf()

  private val visible: MutableSet<Component> = linkedSetOf()
  private val readOnly: MutableSet<Component> = mutableSetOf()

  init {
    sections[this] = linkedSetOf()
  }

  fun add(component: Component, binding: Binding<*, *>?, canEnable: Boolean,
          vararg ids: Any) {
    components[component] = binding
    if (!canEnable) {
      readOnly += component
    }

    if (ids.isNotEmpty()) {
      ids.forEach {
        sections.computeIfAbsent(it) { mutableSetOf() } += component
      }
    } else {
      sections[this]?.plusAssign(component)
    }
  }

  fun setEnabled(enabled: Boolean) {
    components.keys.forEach {
      // Only this first child is enabled or disabled, and get() throws if a registered component
      // has no child.
      val field = it.children.findFirst().get()
      if (field is HasEnabled) {
        field.isEnabled = enabled && !readOnly.contains(it)
      }
    }
  }

  fun show(vararg ids: Any) {
    visible.clear()
    sections[this]?.let { visible += it }

    // Unknown ids are skipped, and a component listed under several ids is shown if any one of
    // them is passed.
    ids.forEach { sections[it]?.let { visible += it } }

    components.keys.forEach {
      val show = visible.contains(it)
      it.isVisible = show

      components[it]?.setValidatorsDisabled(!show)
    }
  }
}
