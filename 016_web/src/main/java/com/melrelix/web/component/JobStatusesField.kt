/*
 * Lists a job's finished statuses as a one-column grid, newest first, and loads older history on
 * demand. Assigning jobName clears the grid and its tracking state, then fetches the latest week
 * through data. Both fetched and pushed statuses go through addStatus. There are two placeholder
 * rows: a trailing row that loads more history when clicked, and a row shown when the grid is
 * empty. Row clicks and selecting additions notify every Listener.
 */
package com.melrelix.web.component

import com.melrelix.core.Name
import com.melrelix.core.Period
import com.melrelix.core.job.Status
import com.melrelix.core.job.StatusConsolidator
import com.melrelix.messaging.message.JobHistoryQuery
import com.melrelix.web.data.NameData
import com.melrelix.web.data.StatusBean
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.vaadin.flow.component.grid.Grid
import com.vaadin.flow.component.grid.dataview.GridListDataView
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.data.renderer.ComponentRenderer
import dev.mett.vaadin.tooltip.config.TooltipConfiguration
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone

class JobStatusesField(data: NameData? = null) : Grid<StatusBean>() {

	fun interface Listener {
		fun selected(status: Status)
	}

	var data: NameData? = data
	val listeners: MutableSet<Listener> = LinkedHashSet()

	private var statuses: MutableSet<Long> = LinkedHashSet()
	private var itemsView: GridListDataView<StatusBean>? = null
	private var loadBean = StatusBean()
	private var emptyBean = StatusBean().apply { label = Intl.format("No history") }
	/**
	 * Holds the timestamp of the oldest listed status, or Long.MAX_VALUE when none is listed. In
	 * that case the next fetch ends at the current time.
	 */
	private var historyStart = Long.MAX_VALUE
	private var jobTimezone: TimeZone = Intl.timeZone

	init {
		addClassName("bc-history")
		addColumn(ComponentRenderer { bean ->
			Div().apply {
				if (bean != null) {
					add(bean.label)
					val status = bean.status
					if (status != null) {
						Tooltip.set(this, Intl.format(status.timestamp, jobTimezone, true), TOOLTIP_CONFIG)
					} else if (bean == loadBean) {
						Tooltip.set(this, Intl.format("Load more history", true), TOOLTIP_CONFIG)
					}
				}
			}
		})
		setAllRowsVisible(true)
		setClassNameGenerator { bean ->
			val status = bean.status
			when {
				// Lowercasing with Locale.ROOT keeps the CSS class the same under every locale.
				// The state label is used only when the result is UNKNOWN.
				status != null -> "bc-result-${if (status.result != Status.Result.UNKNOWN) status.result.label.lowercase(Locale.ROOT) else status.state.label.lowercase(Locale.ROOT)}"
				bean == loadBean -> "bc-more"
				else -> null
			}
		}
		addItemClickListener { event ->
			var bean = event.item
			if (bean == loadBean) {
				// The row before the load row is the oldest one already listed, so the row after
				// it once loading ends is the first newly fetched one. Each lookup falls back to
				// the row it starts from.
				bean = itemsView!!.getPreviousItem(loadBean).orElse(bean)
				loadStatusHistory()
				bean = itemsView!!.getNextItem(bean).orElse(bean)
			}
			select(bean)
			bean.status?.also {
				listeners.forEach { listener -> listener.selected(it) }
			}
		}
	}

	var jobName: Name? = null
		set(value) {
			if (value != field) {
				field = value
				statuses.clear()
				historyStart = Long.MAX_VALUE
				// The empty row keeps the list non-empty, so addStatus can insert before
				// getItem(0) before any status arrives.
				itemsView = setItems(emptyBean)
				if (value != null) {
					data?.also {
						jobTimezone = it.jobs[value]?.timeZone ?: Intl.timeZone
					}
					loadStatusHistory()
				}
			}
		}

	fun addStatus(status: Status, toEnd: Boolean = false, select: Boolean = true) {
		if (status.name != jobName) {
			// Switching job here resets the grid and loads its history first. The startTimestamp
			// check below then drops this status if the fetch already listed it.
			jobName = status.name
		}
		if (status.isInactive && statuses.add(status.startTimestamp)) {
			if (status.timestamp < historyStart) {
				historyStart = status.timestamp
			}
			if (itemsView != null) {
				val itemsView = itemsView!!
				val bean = StatusBean(status)
				if (!toEnd) {
					// Live statuses go on top. Fetched history goes above the load row, which
					// keeps that row last.
					itemsView.addItemBefore(bean, itemsView.getItem(0))
				} else if (itemsView.contains(loadBean)) {
					itemsView.addItemBefore(bean, loadBean)
				} else {
					itemsView.addItem(bean)
				}
				itemsView.removeItem(emptyBean)
				if (select) {
					select(bean)
					listeners.forEach { it.selected(status) }
				}
			}
		}
	}

	// Loads up to one week of history ending just before the oldest status shown
	private fun loadStatusHistory() {
		if (data != null) {
			val end = if (historyStart < Long.MAX_VALUE) historyStart - 1 else System.currentTimeMillis()
			val start = end - Period.Unit.WEEK.getMilliseconds(1)
			val response = data!!.executeCommand(JobHistoryQuery(jobName, start, end), false)
			if (response.result.wasSuccess()) {
				val history = (response as JobHistoryQuery.Response).statuses
				val results = StatusConsolidator.consolidate(history)
				val max = results.size - 1
				// Example: 25 statuses give max 24 and min 14, so indices 24 down to 14 are added
				// and only 24 is selected. With 5 statuses all are added, and with none the loop
				// is skipped.
				val min = if (max < HISTORY_PAGE_SIZE) 0 else max - HISTORY_PAGE_SIZE

				for (index in max downTo min) {
					addStatus(results[index]!!, true, index == max)
				}
				itemsView?.also { updateLoadEmpty(max, it) }
			}
		}
	}

	private fun updateLoadEmpty(last: Int, itemsView: GridListDataView<StatusBean>) {
		// A last index above zero means at least two statuses came back, so the load row is
		// offered. Otherwise the load row is removed, and the empty row returns when no rows
		// remain.
		if (last > 0) {
			itemsView.removeItem(emptyBean)
			itemsView.addItem(loadBean)
		} else {
			itemsView.removeItem(loadBean)
			if (itemsView.itemCount == 0) {
				itemsView.addItem(emptyBean)
			}
		}
	}

	companion object {
		private const val HISTORY_PAGE_SIZE = 10
		private val TOOLTIP_CONFIG: TooltipConfiguration = Tooltip.TEXT_CONFIG.clone().apply {
			setOffset(-8, 12)
		}
	}
}
