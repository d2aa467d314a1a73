package com.melrelix.web.window

import com.melrelix.core.Program
import com.melrelix.web.component.Icon
import com.melrelix.web.component.ValueList
import com.melrelix.web.component.Window
import com.melrelix.web.panel.TabsPanel
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.HtmlContainer
import com.vaadin.flow.component.html.Anchor
import com.vaadin.flow.component.html.AnchorTarget
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span

class AboutWindow : Window(Intl.format("About")) {
    private val content = Div()
    private val copyrightNotice = Div()
    private val tabs = TabsPanel()

    init {
        addContent(content)
        copyrightNotice.addClassName("bc-copyright")
        copyrightNotice.add(Program.getCopyright())

        content.add(tabs)

        addDetailsTab()
        addCreditsTab()
    }

    private fun addDetailsTab() {
        val details = ValueList()
        details.addRow(Program.getName(), Program.getVersion().toString())
        details.addRow("OS", "%s %s %s".format(Program.getOsName(), Program.getOsArch(), Program.getOsVersion()))
        // The Java version and vendor come from the standard JVM system properties of the process
        // that serves the page.
        details.addRow("Java", "%s %s".format(System.getProperty("java.version"), System.getProperty("java.vendor")))
        details.add(copyrightNotice)
        tabs.addTab(details, Intl.format("MelreLix"), Icon.TONBO)
    }

    private fun addCreditsTab() {
        val credits = ValueList()
        for (credit in Program.getCredits()) {
            val url = credit.nameURL
            // A credit with a blank or missing name URL is shown as plain text; otherwise its name
            // is a link that opens in a new browser tab.
            val name: HtmlContainer = if (url.isNullOrBlank()) Span(credit.name) else Anchor(
                url, credit.name, AnchorTarget.BLANK
            )

            val licenseText = credit.licenseText
            // Local license text takes precedence over a remote URL: licenseText "mit.txt" gives
            // the relative link "docs/mit.txt", and licenseURL is used only when licenseText is
            // blank.
            val licenseUrl = if (licenseText.isNullOrBlank()) credit.licenseURL else "docs/${licenseText}"
            // If both sources are blank, the license name is shown as plain text.
            val license: HtmlContainer = if (licenseUrl.isNullOrBlank()) Span(credit.license) else Anchor(
                licenseUrl, credit.license, AnchorTarget.BLANK
            )

            credits.addRow(name, license)
        }
        tabs.addTab(credits, Intl.format("Credits"), Icon.SHOUT)
    }
}
