/*
 * Echoes GET, POST, PUT and DELETE requests back as plain text, after an optional random delay and
 * an optional random 404 failure. Request parses parameters from the query string, or for POST
 * from the first body line, and collects the body lines. Its intParameter falls back to config
 * values that the companion object registers. doRequest works out the delay bounds, sleeps, rolls
 * for failure, then writes the request line, the sorted headers and the content.
 */
package com.melrelix.web.route

import com.melrelix.core.Configs
import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.core.Period
import com.melrelix.core.StringUtils
import com.melrelix.core.TableFormatter
import com.melrelix.core.config.BooleanConfig
import com.melrelix.core.config.IntegerConfig
import com.melrelix.web.util.Intl
import java.net.URLDecoder
import java.util.Collections
import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

@WebServlet(name = "EchoServlet", urlPatterns = ["/echo", "/echo/*"])
class EchoServlet: HttpServlet() {
    /**
     * Each parameter name maps to every value given for it, in order, and content holds the body
     * lines.
     */
    private data class Request(val parameters: MutableMap<String, MutableList<String>> = mutableMapOf(),
                               val content: MutableList<String> = mutableListOf()) {
        constructor(request: HttpServletRequest) : this() {
            val reader = request.reader
            var query = ""
            if (request.method == "POST") {
                // For POST the first body line, if there is one, is parsed as the query and also
                // kept as content.
                val line: String? = reader.readLine()
                if (line != null) {
                    content.add(line)
                    query = line.trim()
                }
            }
            else {
                query = request.queryString ?: ""
            }
            // split the query into name=value pairs
            if (query.isNotBlank()) {
                query.split("&").forEach { token ->
                    val separator = token.indexOf('=')
                    // A token whose '=' is missing or at position 0 is taken whole as a key with
                    // no value. So 'a&b=1&b=2' gives a an empty list and b [1, 2].
                    val key = URLDecoder.decode(if (separator > 0) token.substring(0, separator) else token, "UTF-8")
                    val values = parameters.getOrPut(key) { mutableListOf() }
                    if (separator > 0) {
                        val value = URLDecoder.decode(token.substring(separator + 1), "UTF-8")
                        values.add(value)
                    }
                }
            }
            // For POST the first line was already read above, so only the rest is added here. For
            // other methods the whole body is read.
            content.addAll(reader.lineSequence())
        }

        fun parameter(name: String): String? {
            // A name given without '=' has an empty list and yields null, the same as an absent
            // name.
            return parameters[name]?.firstOrNull()
        }
        fun intParameter(name: String): Int {
            // The configured value is cast to Int, so the name has to be one of the companion's
            // integer configs. A request value that fails toInt is logged and the default is kept.
            var value = Configs.get(name) as Int

            parameter(name)?.let { parameter ->
                try {
                    value = parameter.toInt()
                }
                catch (ex: Exception) {
                    Localise.logWarn(LogUtils.getLogger(EchoServlet::class.java),
                            "Invalid value (%2\$s) for %1\$s using default (%3\$d)",
                            name, parameter, value)
                }
            }

            return value
        }
    }

    private val logger = LogUtils.getLogger(EchoServlet::class.java)

    companion object {
        /**
         * Whether requests are echoed; otherwise they are refused.
         */
        @field:BooleanConfig.Annotation
        const val CONFIG_ECHO = "melrelix.echo"

        /**
         * The defaults of the request parameters of the same names.
         */
        @field:IntegerConfig.Annotation(minValue = 0)
        const val CONFIG_RUN_MIN = "echo_run_min"

        @field:IntegerConfig.Annotation(minValue = 0)
        const val CONFIG_RUN_MAX = "echo_run_max"

        @field:IntegerConfig.Annotation(defaultValue = 100, minValue = 0, maxValue = 100)
        const val CONFIG_SUCCESS = "echo_success"

        // Registers the annotated constants with Configs when the class is initialised, before any
        // request looks them up.
        init {
            Configs.addConfigs(EchoServlet::class.java)
        }
    }

    override fun doGet(req: HttpServletRequest?, resp: HttpServletResponse?) {
        doRequest(req, resp)
    }

    override fun doPost(req: HttpServletRequest?, resp: HttpServletResponse?) {
        doRequest(req, resp)
    }

    override fun doPut(req: HttpServletRequest?, resp: HttpServletResponse?) {
        doRequest(req, resp)
    }

    override fun doDelete(req: HttpServletRequest?, resp: HttpServletResponse?) {
        doRequest(req, resp)
    }

    private fun doRequest(req: HttpServletRequest?, resp: HttpServletResponse?) {
        // When echo is off or either argument is null, the inherited doGet sends its default error
        // response, whatever the method.
        if (req == null || resp == null || !(Configs.get("melrelix.echo") as Boolean)) {
            super.doGet(req, resp)
        }
        else {
            val request = Request(req)

            // Negative values become 0, and a minimum above the maximum lifts the maximum to it.
            // For example, min 5 and max 2 become 5..5.
            var runMin = request.intParameter("echo_run_min").coerceAtLeast(0)
            var runMax = request.intParameter("echo_run_max").coerceAtLeast(0)
            if (runMin > runMax) {
                runMax = runMin
            }

            if (runMax > 0) {
                // The delay is a whole number of seconds from runMin to runMax-1, or exactly
                // runMin when the two are equal. For example, min 2 and max 5 give 2, 3 or 4.
                val sleep = runMin + (Math.random() * (runMax - runMin)).toInt()

                try {
                    Thread.sleep(Period.Unit.SECOND.getMilliseconds(sleep.toLong()))
                }
                catch (e: InterruptedException) {
                    Localise.logError(logger, "echo sleep (%1\$d) unexpectedly interrupted", sleep)
                }
                catch (ex: Exception) {
                    Localise.logError(logger, ex, "echo sleep (%1\$d) unexpected exception", sleep)
                }
            }

            // Values outside 0..100 are clamped. A value of 100 skips the roll, and 0 fails every
            // request.
            val success = request.intParameter("echo_success").coerceIn(0, 100)
            if (success < 100) {
                val chance = (100 * Math.random()).toInt()
                // chance is 0..99, so success 90 fails on 90..99, about 10 requests in 100.
                if (chance >= success) {
                    resp.sendError(404, Intl.format("Not found - random failure"))
                    return
                }
            }

            val body = mutableListOf<String>()

            body += Intl.format("Request")
            // The underline matches the length of the heading just added, whatever its translated
            // text.
            body += StringUtils.fill('-', body.last().length)

            // An echo_url header, when present, replaces the request URL shown. The query is
            // appended with '?' only when there is one.
            body += "%1\$s %2\$s%3\$s".format(req.method, req.getHeader("echo_url") ?: req.requestURL, req.queryString?.run { "?" + this } ?: "")
            body += ""

            body += Intl.format("Header")
            body += StringUtils.fill('-', body.last().length)
            val table = TableFormatter().displayHeader(false)
            // echo_url is left out because it already shows in the request line. Sorting gives the
            // headers a stable order.
            val list = Collections.list(req.headerNames).filter { it != "echo_url" }

            list.sorted().forEach { key ->
                table.addRow(key + ":", req.getHeader(key))
            }

            body += table.toString()
            body += Intl.format("Content")
            body += StringUtils.fill('-', body.last().length)
            body.addAll(request.content)

            resp.contentType = "text/plain"

            val str = body.joinToString("\n")
            resp.setContentLength(str.length)

            resp.writer.write(str)
        }
    }
}
