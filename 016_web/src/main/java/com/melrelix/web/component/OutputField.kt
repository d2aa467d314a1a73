/*
 * Shows a job Output either as one text block or, when it has a tail, as a vertical split with
 * head and tail panes. setValue picks the layout from hasTail and clears the unused panes. The
 * head scrolls to its start and the tail to its end. clear resets to the empty single block.
 */
package com.melrelix.web.component

import com.melrelix.core.job.Output
import com.melrelix.web.util.Scroll
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.splitlayout.SplitLayout

class OutputField : Div() {
	private val fullField = Text()
	private val summaryField = SplitPanel().apply {
		orientation = SplitLayout.Orientation.VERTICAL
		isVisible = false
	}
	private val headField = Text()
	private val tailField = Text()

	init {
		addClassName("bc-output")
		addClassName("bc-flex-vertical")
		add(fullField)
		add(summaryField)
		summaryField.add(headField, false)
		summaryField.add(tailField, false)
	}

	fun clear() {
		fullField.clear()
		fullField.isVisible = true
		headField.clear()
		tailField.clear()
		summaryField.isVisible = false
	}

	fun setValue(output: Output) {
		val hasTail = output.hasTail()
		if (!hasTail) {
			fullField.setLines(output.head)
			Scroll.toStart(fullField)
			headField.clear()
			tailField.clear()
		} else {
			fullField.clear()
			headField.setLines(output.head)
			tailField.setLines(output.tail)
			summaryField.resetSplitters()
			Scroll.toStart(headField)
			Scroll.toEnd(tailField)
		}
		fullField.isVisible = !hasTail
		summaryField.isVisible = hasTail
	}
}
