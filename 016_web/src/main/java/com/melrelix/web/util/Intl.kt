package com.melrelix.web.util

import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.core.TimeUtils
import com.vaadin.flow.component.UI
import com.vaadin.flow.server.VaadinSession
import elemental.json.JsonObject
import org.apache.logging.log4j.Logger
import java.util.Locale
import java.util.TimeZone

/**
 * Mainly used as a single point of entry for i18n (formatting based on the specific
 * locale and timezone).
 *
 *
 * The locale and timezone are retrieved from the default browser's locale and timezone unless set
 * explicitly in [init].
 *
 */
object Intl {
    private val logger: Logger = LogUtils.getLogger(Intl::class.java)
    private data class Instance(var locale: Locale, var timeZone: TimeZone)

    /**
     * The browser is queried asynchronously, so the session holds nothing until the promise
     * resolves and getLocale and getTimeZone return the JVM defaults until then. Explicit
     * arguments override the browser's values. Without a current UI nothing is stored.
     */
    fun init(locale: Locale? = null, timeZone: TimeZone? = null) {
        UI.getCurrent()?.let { ui ->
            ui.page
                .executeJs("return Intl.DateTimeFormat().resolvedOptions()")
                .then {
                    val values = it as JsonObject
                    // the browser reports a BCP 47 language tag, e.g. "en-US"
                    val locale = locale ?: Locale.forLanguageTag(values.getString("locale"))
                    // Falls back to the server's default zone when the browser's zone name is not
                    // resolved.
                    val timeZone = timeZone ?: TimeUtils.getTimeZone(values.getString("timeZone")) ?: TimeZone.getDefault()
                    ui.session.setAttribute(Instance::class.java, Instance(locale, timeZone))
                }
        } ?: Localise.logWarn(Intl.logger, "Could not get UI, using default locale and timezone")
    }

    /**
     * Keyed in the session by the Instance class. If there is no session or init has not
     * completed, the JVM default is used.
     */
    fun getLocale(): Locale = VaadinSession.getCurrent()?.getAttribute(Instance::class.java)?.locale ?: Locale.getDefault()

    val timeZone: TimeZone get() = VaadinSession.getCurrent()?.getAttribute(Instance::class.java)?.timeZone ?: TimeZone.getDefault()

    fun format(format: String, vararg args: Any?): String {
        // The session locale is set on the current thread before formatting so that Localise
        // formats with it.
        Localise.setThreadLocale(getLocale())
        return Localise.format(format, *args)
    }
    fun format(date: Long, timeZone: TimeZone? = null, full: Boolean = false): String = TimeUtils.format(date, timeZone ?: Intl.timeZone, full)
    fun formatTime(timestamp: Long): String = TimeUtils.formatTime(timestamp, timeZone)
}
