package com.melrelix.web

import com.melrelix.web.route.EchoServlet
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.reflect.Proxy
import java.util.Collections
import javax.servlet.Servlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * /echo as the agent's echo URL jobs call it: the job's own URL in the echo_url header, its
 * parameters in the query (GET) or the body's first line (POST).
 */
class EchoServletTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun echo() {
            System.setProperty("melrelix.echo", "true")
        }
    }

    /** The response's status and text to a request. */
    fun call(method: String, query: String?, body: String, headers: Map<String, String>): Pair<Int, String> {
        val text = StringWriter()
        var status = 200
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HttpServletRequest::class.java)) { _, m, args ->
            when (m.name) {
                "getMethod" -> method
                "getQueryString" -> query
                "getRequestURL" -> StringBuffer("http://127.0.0.1:8091/echo/reports/daily")
                // the body, as a request's reader gives it, line by line to its end
                "getReader" -> body.byteInputStream().bufferedReader()
                "getHeader" -> headers[args[0]]
                "getHeaderNames" -> Collections.enumeration(headers.keys)
                else -> null
            }
        } as HttpServletRequest
        val response = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HttpServletResponse::class.java)) { _, m, args ->
            when (m.name) {
                "getWriter" -> PrintWriter(text)
                "sendError" -> { status = args[0] as Int; null }
                else -> null
            }
        } as HttpServletResponse
        (EchoServlet() as Servlet).service(request, response)
        return status to text.toString()
    }

    @Test
    fun echoesAnEchoURLJobsRequest() {
        val (status, text) = call("GET", "region=east", "", mapOf("echo_url" to "http://echo.example/reports/daily", "Accept" to "text/plain"))
        assertEquals(200, status)
        assertEquals("""
            Request
            -------
            GET http://echo.example/reports/daily?region=east

            Header
            ------
            Accept: text/plain

            Content
            -------
            """.trimIndent(), text.trimEnd())

        val (_, posted) = call("POST", null, "region=east&echo_run_max=0\nsecond line", mapOf())
        assertEquals(listOf("region=east&echo_run_max=0", "second line"), posted.lines().takeLast(2))
    }

    @Test
    fun failsAtRandomAsTheJobAsks() {
        // a success rate of 0 always fails
        assertTrue((1..3).map { call("GET", "echo_success=0", "", mapOf()).first }.contains(404))
    }
}
