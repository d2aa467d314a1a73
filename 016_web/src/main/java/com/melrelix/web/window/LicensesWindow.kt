/*
 * Asks the server for the user license and the server license and shows each one in its own tab.
 * Each request is a blocking sendReceive on the shared connection. A failed result raises an error
 * notification and drops that tab, and an empty license drops it silently. The license table is
 * flattened into name and value rows, and a "Properties" row is expanded into a nested list.
 */
package com.melrelix.web.window

import com.melrelix.core.StringUtils
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.message.LicenseQuery
import com.melrelix.web.component.Icon
import com.melrelix.web.component.ValueList
import com.melrelix.web.component.Window
import com.melrelix.web.panel.TabsPanel
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.vaadin.flow.component.Component

class LicensesWindow(private val connection: CommandConnection) : Window(Intl.format("Licenses")) {
    private val content = TabsPanel()

    init {
        addContent(content)

        addLicenseTab(LicenseQuery.Type.USER, Icon.USER)
        addLicenseTab(LicenseQuery.Type.SERVER, Icon.SERVER)
    }

    private fun addLicenseTab(type: LicenseQuery.Type, icon: Icon) {
        val license = getLicense(type) ?: return
        content.addTab(license, Intl.format(StringUtils.capitalise(type.name)), icon)
    }

    private fun getLicense(type: LicenseQuery.Type): Component? {
        val response = connection.sendReceive(
            LicenseQuery(type)
        ) as LicenseQuery.Response
        // A failure still lets the constructor go on to the next type, so the window can open with
        // one tab or none.
        if (!response.result.wasSuccess()) {
            Notify.error(Intl.format("Could not get %1\$s license", type.name.lowercase()), response.result.message)
            return null
        }

        val license = response.license ?: return null
        // Lowercasing both sides lets the translated word match a row name whatever its case.
        val expired = Intl.format("Expired").lowercase()

        val content = ValueList()
        // Each row is read as a pair of strings: the name at index 0 and the value at index 1.
        for (cells in license.toTable().rows) {
            val name = cells[0] as String
            val value = cells[1] as String
            when {
                name.lowercase() == expired -> content.addRow(name, value, "bc-error")
                // "Properties" is compared exactly and without translation, unlike the expired
                // check.
                name != "Properties" -> content.addRow(name, value)
                else -> {
                    val properties = ValueList()
                    // properties arrive as one value separated by escaped newlines
                    for (property in value.split("\\n")) {
                        // With a limit of 2 the text is cut only at the first ": ", so "Owner: A:
                        // B" gives the name "Owner" and the value "A: B".
                        val data = property.split(": ", limit = 2)
                        properties.addRow(data[0], data[1])
                    }
                    content.addRow(name, properties)
                }
            }
        }
        return content
    }
}
