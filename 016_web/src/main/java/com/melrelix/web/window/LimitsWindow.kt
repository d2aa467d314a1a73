/*
 * Asks the server for the user limits and the server limits and lists each set in its own tab.
 * Each request is a blocking sendReceive on the shared connection. An unsuccessful result shows an
 * error notification and leaves that tab out, and a missing limit leaves it out silently. Each tab
 * shows usage against its maximum for calendars, jobs and daily executions.
 */
package com.melrelix.web.window

import com.melrelix.core.Limit
import com.melrelix.core.StringUtils
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.message.LimitQuery
import com.melrelix.web.component.Icon
import com.melrelix.web.component.ValueList
import com.melrelix.web.component.Window
import com.melrelix.web.panel.TabsPanel
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.vaadin.flow.component.Component
import java.util.Date

class LimitsWindow(private val connection: CommandConnection) : Window(Intl.format("Limits")) {
    private val content = TabsPanel()

    init {
        addContent(content)

        addLimitsTab(LimitQuery.Type.USER, Icon.USER)
        addLimitsTab(LimitQuery.Type.SERVER, Icon.SERVER)
    }

    private fun addLimitsTab(type: LimitQuery.Type, icon: Icon) {
        val limits = getLimits(type) ?: return
        content.addTab(limits, Intl.format(StringUtils.capitalise(type.name)), icon)
    }

    private fun getLimits(type: LimitQuery.Type): Component? {
        val response = connection.sendReceive(
            LimitQuery(type)
        ) as LimitQuery.Response
        if (!response.result.wasSuccess()) {
            Notify.error(Intl.format("Could not get %1\$s limits", type.name.lowercase()), response.result.message)
            return null
        }

        val limit = response.limit ?: return null
        val content = ValueList()
        // Only the user tab names the account, taken from the user of the connection rather than
        // from the response.
        if (type === LimitQuery.Type.USER) {
            content.addRow(Intl.format("Username"), connection.user.name)
        }

        // Limit.format pairs the current count with its maximum in one cell.
        content.addRow(Intl.format("Calendars"), Limit.format(limit.calendars, limit.maxCalendars))
        content.addRow(Intl.format("Jobs"), Limit.format(limit.jobs, limit.maxJobs))
        content.addRow(Intl.format("Jobs/day"), Limit.format(limit.executions, limit.maxExecutions))
        if (limit.hasLimits())
            // The Date constructor reads executionsEpoch as milliseconds since the Unix epoch, and
            // its toString renders that time in the JVM's default time zone.
            content.addRow(Intl.format("Jobs/day resets"), Date(limit.executionsEpoch).toString())
        return content
    }
}
