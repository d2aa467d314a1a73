/*
 * Reads browser cookies from the current request and writes them by running JavaScript on the
 * current page. Cookie names are keyed per logged-in user. Values are Base64-encoded on write and
 * decoded on read. Each successful read writes the cookie again, so its one-year expiry restarts.
 */
package com.melrelix.web.util

import com.melrelix.core.StringUtils
import com.melrelix.messaging.CommandConnection
import com.vaadin.flow.component.UI
import com.vaadin.flow.server.VaadinService
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.servlet.http.Cookie

object CookieUtils {

    /**
     * Expiry text is always rendered in UTC, with English day and month names.
     */
    private val expiryFormatter = DateTimeFormatter.ofPattern("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC)

    fun getCookie(name: String): Cookie? {
        VaadinService.getCurrentRequest()?.let { request ->
            val key = getCookieKey(name)
            // Null when the request carries no cookies.
            return request.cookies?.firstOrNull { it.name == key }
        }
        return null
    }

    private fun getCookieKey(name: String): String {
        val ui = UI.getCurrent()
        val connection = ui.session.getAttribute(CommandConnection::class.java)
        // With a connection, name "theme" and user "a.b" give the key "bc-theme-a-b"; without one,
        // the bare name is used.
        return if (connection != null) {
            val userName = connection.userName
            "bc-%1\$s-%2\$s".format(name, userName.replace("[^a-zA-Z_0-9]".toRegex(), "-"))
        } else {
            name
        }
    }

    private fun getCookieExpiry(): String = expiryFormatter.format(ZonedDateTime.now().plusYears(1))

    fun getCookieValue(name: String): String? {
        var value: String? = null
        getCookie(name)?.let {
            it.value?.let {
                value = StringUtils.fromBase64(it)
                // Re-set the value to extend the expiry date
                setCookie(name, value)
            }
        }
        return value
    }

    fun clearCookie(name: String) = setCookie(name, null)

    fun setCookie(name: String, value: String?) {
        val ui = UI.getCurrent()
        if (ui != null) {
            // A null value writes an empty value, which is how clearCookie works; the key and
            // expiry are built as for any other write.
            val cookie = "%s=%s; path=/; expires=%s;".format(getCookieKey(name), if (value != null) StringUtils.toBase64(value) else "", getCookieExpiry())
            ui.access {
                ui.page.executeJs("document.cookie = '%s';".format(cookie))
            }
        }
    }
}
