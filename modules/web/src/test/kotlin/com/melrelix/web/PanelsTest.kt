/*
 * Uses the desktop as a user would, against a cluster that SeededCluster starts once for the whole
 * class. Each test logs in as admin through the login view, works through the menu bar and panels
 * with Karibu-Testing, then logs out and tears down the mock UI. The NameData taken from the
 * NameTree after login does two jobs: it selects the names that menu actions apply to, and it
 * reads results back from the server, such as properties, calendars and statuses. The menu, panel,
 * action, deleteSelected and terminal helpers each end with a client roundtrip, so queued UI
 * updates are applied before any assertion. Data created on the cluster stays for later tests
 * unless a test deletes it.
 */
package com.melrelix.web

import com.github.mvysny.kaributesting.mockhttp.MockRequest
import com.github.mvysny.kaributesting.v10.MockVaadin
import com.github.mvysny.kaributesting.v10.Routes
import com.github.mvysny.kaributesting.v10._click
import com.github.mvysny.kaributesting.v10._clickItemWithCaption
import com.github.mvysny.kaributesting.v10._fireShortcut
import com.github.mvysny.kaributesting.v10._get
import com.github.mvysny.kaributesting.v10._find
import com.github.mvysny.kaributesting.v10._textRecursively
import com.github.mvysny.kaributesting.v10._value
import com.github.mvysny.kaributesting.v10._walkAll
import com.melrelix.core.Name
import com.melrelix.core.Program
import com.melrelix.core.Property
import com.melrelix.core.calendar.ICalendarData
import com.melrelix.core.job.Job
import com.melrelix.core.job.Output
import com.melrelix.core.job.Status
import com.melrelix.core.user.LocalUser
import com.melrelix.messaging.Hazelcast
import com.melrelix.messaging.message.CalendarCommand
import com.melrelix.messaging.message.JobControl
import com.melrelix.messaging.message.PropertyCommand
import com.melrelix.messaging.message.calendar.Calendar
import com.melrelix.web.component.ConfirmDialog
import com.melrelix.web.component.GroupConfirmField
import com.melrelix.web.component.GroupModeField
import com.melrelix.web.component.HtmlText
import com.melrelix.web.component.ICalendarsField
import com.melrelix.web.component.NameTree
import com.melrelix.web.component.PropertiesField
import com.melrelix.web.component.Text
import com.melrelix.web.data.NameData
import com.melrelix.web.data.PropertiesBean
import com.melrelix.web.data.PropertyBean
import com.melrelix.web.panel.CalendarPanel
import com.melrelix.web.panel.HistoryPanel
import com.melrelix.web.panel.JobFlowPanel
import com.melrelix.web.panel.JobOutputPanel
import com.melrelix.web.panel.PropertiesPanel
import com.melrelix.web.panel.TerminalPanel
import com.melrelix.web.util.Notify
import com.melrelix.web.validator.UserHostValidator
import com.melrelix.web.view.DesktopView
import com.melrelix.web.view.LoginView
import com.melrelix.web.window.AboutWindow
import com.melrelix.web.window.LicensesWindow
import com.melrelix.web.window.LimitsWindow
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.Key
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.html.Anchor
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.component.textfield.PasswordField
import com.vaadin.flow.component.textfield.TextField
import elemental.json.JsonArray
import elemental.json.JsonObject
import java.nio.file.Path
import javax.servlet.http.Cookie
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The panels and windows of the desktop, each used as its user does, after logging in through the
 * login view to the seeded cluster.
 */
class PanelsTest {
    companion object {
        /**
         * JUnit needs a static method for BeforeAll, hence JvmStatic on the companion; the cluster
         * starts once for all tests.
         */
        @JvmStatic
        @BeforeAll
        fun cluster() = SeededCluster.start()
    }

    /**
     * Set by login from the NameTree once the desktop shows; reading it before that throws.
     */
    lateinit var data: NameData

    @BeforeEach
    fun login() {
        // a browser sends its session's cookie, which the desktop's layout cookie joins
        MockVaadin.mockRequestFactory = { MockRequest(it).apply { addCookie(Cookie("JSESSIONID", it.id)) } }
        // Views are discovered from the com.melrelix.web package so that navigate can reach
        // LoginView and, after login, the desktop.
        MockVaadin.setup(Routes().autoDiscoverViews("com.melrelix.web"))
        UI.getCurrent().navigate(LoginView::class.java)
        _get<TextField> { id = "login-user" }._value = "admin"
        _get<PasswordField> { id = "login-password" }._value = LocalUser.getPassword("admin")
        _get<Button> { id = "login-button" }._click()
        // _get fails unless exactly one NameTree is present, so this line also checks that login
        // reached the desktop.
        data = _get<NameTree>().data!!
    }

    @AfterEach
    fun logout() {
        // Logout goes through the menu while the mock UI still exists, which is why it runs before
        // tearDown.
        menu("Logout")
        MockVaadin.tearDown()
    }

    fun menu(caption: String) {
        // The bc-menu class singles out the desktop's own menu bar among the other menu bars.
        _get<MenuBar> { classes = "bc-menu" }._clickItemWithCaption(caption)
        MockVaadin.clientRoundtrip()
    }

    /** The desktop's panel of the type, shown as its tab is selected. */
    inline fun <reified T : Component> panel(): T {
        // Takes the first instance in walk order; if there is none, first() throws and the test
        // fails.
        val panel = UI.getCurrent()._walkAll().filterIsInstance<T>().first()
        _get<DesktopView>().selectPanel(panel)
        MockVaadin.clientRoundtrip()
        return panel
    }

    fun action(panel: Component) {
        panel._get<Button> { classes = "bc-action" }._click()
        MockVaadin.clientRoundtrip()
    }

    fun deleteSelected(name: Name) {
        // The selection decides what the Delete menu acts on; the confirm dialog has to be
        // accepted before anything is removed.
        data.select(name)
        menu("Delete")
        _get<ConfirmDialog>().confirmButton._click()
        MockVaadin.clientRoundtrip()
    }

    /** The texts of a window's components. */
    fun text(window: Component) = window._walkAll().joinToString(" ") { it.element.text }

    /**
     * Flattens properties to name=value strings in a sorted set, so the comparison ignores order.
     */
    fun properties(group: Name) = data.properties[group].map { "${it.name}=${it.value}" }.toSortedSet()

    @Test
    fun propertiesPanelSetsReplacesAndDeletesTheGroupsProperties() {
        val group = Name.parse("/audit")
        data.select(group)
        menu("Property")
        val panel = panel<PropertiesPanel>()
        panel._get<GroupModeField>()._value = Job.Mode.DISABLED
        panel._get<GroupConfirmField>()._value = true
        panel._get<PropertiesField>()._value = listOf(PropertyBean(Property("owner", "ops")), PropertyBean(Property("region", "east")))
        action(panel)
        // Mode DISABLED and confirm true are stored as the properties :job-mode=DISABLED and
        // :job-confirm=enabled, next to the two the user entered.
        assertEquals(sortedSetOf(":job-confirm=enabled", ":job-mode=DISABLED", "owner=ops", "region=east"), properties(group))

        action(panel)
        panel._get<GroupModeField>()._value = Job.Mode.BYPASS
        panel._get<PropertiesField>()._value = listOf(PropertyBean(Property("region", "west")))
        action(panel)
        // The second save replaces the list, not merges it: owner is gone because only region was
        // given, and confirm stays enabled because its field was not touched.
        assertEquals(sortedSetOf(":job-confirm=enabled", ":job-mode=BYPASS", "region=west"), properties(group))
        // the form edits a clone of the value, and the edit shows as a change
        val shown = PropertiesBean(group, data)
        // isSameAs can see the edit only if the clone does not share its property objects with
        // shown.
        val edited = shown.clone()
        edited.properties.first { it.value.name == "region" }.value.value = "north"
        assertFalse(shown.isSameAs(edited))

        deleteSelected(group)
        // After the delete, the group has no properties left, including the mode and confirm
        // entries.
        assertEquals(sortedSetOf<String>(), properties(group))
    }

    @Test
    fun internalErrorsLinkTheirDescriptionAsTheMailSubject() {
        val link = Notify.internal("Lost <b>job</b> & \"more\"")._get<HtmlText>().text
        // Only the description is percent-encoded into the subject: a space becomes %20, < becomes
        // %3C, & becomes %26 and a double quote becomes %22; the Internal error: prefix stays as
        // it is.
        assertEquals("<a href=\"mailto:support@example.com?subject=Internal error: Lost%20%3Cb%3Ejob%3C%2Fb%3E%20%26%20%22more%22\">support@example.com</a>", link)
    }

    @Test
    fun calendarPanelCreatesUpdatesAndDeletesACalendar() {
        val name = Name.parse("/flow/holidays")
        data.select(Name.parse("/flow"))
        menu("Calendar")
        val panel = panel<CalendarPanel>()
        // With /flow selected, the name field starts as that group's path plus a trailing slash,
        // left for the user to complete.
        assertEquals("/flow/", panel._get<TextField> { id = "calendar-name" }.value)
        panel._get<TextField> { id = "calendar-name" }._value = name.toString()
        panel._get<TextField> { id = "calendar-description" }._value = "Work days"
        panel._get<ICalendarsField> { id = "calendar-includes" }._value = listOf(ICalendarData.WEEKDAY.uri)
        panel._get<ICalendarsField> { id = "calendar-excludes" }._value = listOf(ICalendarData.JANUARY.uri)
        action(panel)
        // The !! fails the test if the action did not create the calendar.
        var calendar = data.calendars[name]!!
        assertEquals("Work days", calendar.description)
        assertEquals(setOf(ICalendarData.WEEKDAY.uri), calendar.inclusiveCalendars)
        assertEquals(setOf(ICalendarData.JANUARY.uri), calendar.exclusiveCalendars)

        action(panel)
        panel._get<TextField> { id = "calendar-description" }._value = "Work days but not in summer"
        panel._get<ICalendarsField> { id = "calendar-excludes" }._value = listOf(ICalendarData.JANUARY.uri, ICalendarData.FEBRUARY.uri)
        action(panel)
        calendar = data.calendars[name]!!
        assertEquals("Work days but not in summer", calendar.description)
        // The exclusive calendars are replaced by the two given, not added to the earlier set.
        assertEquals(setOf(ICalendarData.JANUARY.uri, ICalendarData.FEBRUARY.uri), calendar.exclusiveCalendars)

        deleteSelected(name)
        assertNull(data.calendars[name])
    }

    @Test
    fun jobOutputPanelShowsARunWithItsHeadAndTail() {
        val name = Name.parse("/flow/extract")
        val hazelcast = data.connection.hazelcast
        assertTrue(data.executeCommand(JobControl(name, Job.Action.START, false)).result.wasSuccess())
        // the agent's part: the server sends the run to an agent, which reports it
        val execute = Hazelcast.getAgentSshCommandQueue(hazelcast).poll(20, TimeUnit.SECONDS)!!
        assertEquals(name, execute.job.name)
        // The panel is expected to show the first two and the last two of the five lines (onetwo
        // and fourfive below), which leaves three out.
        val output = Output.Builder(2, 2, 100).addLines("one", "two", "three", "four", "five").build()
        Hazelcast.getJobStatusQueue(hazelcast).offer(Status(name, Status.Result.SUCCESS).setExitValue(0).setOutput(output))
        // Polls for up to 40 × 250 ms = 10 s until the status is STOPPED; this loop does not fail
        // by itself, the later assertions do.
        for (i in 0 until 40) {
            if (data.getStatus(name)?.state == Status.State.STOPPED) break
            Thread.sleep(250)
        }

        val panel = panel<JobOutputPanel>()
        panel.setValue(data.getStatus(name))
        MockVaadin.clientRoundtrip()
        // The fields are read by position: the job name, a non-blank value, then the user who
        // started the run.
        val fields = panel._find<TextField>().map { it.value }
        assertEquals(name.toString(), fields[0])
        assertTrue(fields[1].isNotBlank())
        assertEquals("admin", fields[2])
        assertTrue(panel._textRecursively.contains("Success"))
        val texts = panel._find<Text>().map { it._textRecursively }
        assertTrue(texts.contains("onetwo") && texts.contains("fourfive"), texts.toString())
    }

    @Test
    fun historyAndJobFlowPanelsShowTheSelectedGroup() {
        val history = panel<HistoryPanel>()
        data.select(Name.parse("/flow/load"))
        MockVaadin.clientRoundtrip()
        // Selecting a job shows its parent group, /flow, in the history panel.
        assertEquals("/flow", history.group.value)

        panel<JobFlowPanel>()
        data.select(Name.parse("/audit"))
        MockVaadin.clientRoundtrip()
        // the graph goes to vis-network in the browser as its nodes and edges
        val graph = UI.getCurrent().internals.dumpPendingJavaScriptInvocations()
            .last { it.invocation.expression.contains("bc_jobflow.create") }.invocation.parameters
        // Pulls the id string out of each JSON object in an array of nodes or edges.
        val ids = { array: Any -> (array as JsonArray).let { a -> (0 until a.length()).map { (a.get(it) as JsonObject).getString("id") } } }
        // Sorted, because the node order is not asserted; the nodes are the selected group's job
        // and the job it depends on.
        assertEquals(listOf("/audit/check", "/flow/load"), ids(graph[0]).sorted())
        // An edge's id takes the form from>to, so /flow/load leads to /audit/check.
        assertEquals(listOf("/flow/load>/audit/check"), ids(graph[1]))
    }

    @Test
    fun userHostValidatorAcceptsAHostWithoutAUser() {
        // the server lets everyone run jobs on the echo hosts, *.example.com
        assertFalse(UserHostValidator(data).validate(null, "db.example.com").isError)
    }

    @Test
    fun windowsShowTheServersData() {
        menu("About")
        val about = _get<AboutWindow>()
        // text() joins the text of every element in the window, so the version may be found in any
        // part of it.
        assertTrue(text(about).contains(Program.getVersion().toString()), text(about))
        // the credits, on the second tab
        assertTrue(about._walkAll().filterIsInstance<Anchor>().any { it.text == "Apache License, Version 2.0" && it.href.startsWith("https://www.apache.org/licenses/") })
        about.close()

        menu("Licenses")
        val licenses = text(_get<LicensesWindow>())
        assertTrue(licenses.contains("Free") && licenses.contains("never"), licenses)
        _get<LicensesWindow>().close()

        menu("Limits")
        val limits = text(_get<LimitsWindow>())
        assertTrue(limits.contains("Calendars") && limits.contains("Jobs/day"), limits)
        _get<LimitsWindow>().close()
    }

    /** Types a command line into the terminal and gives the lines it adds: the echo, then the output. */
    fun terminal(command: String): List<String> {
        val input = _get<TextField> { id = "terminal-panel-input" }
        val output = _get<Text> { id = "terminal-panel-output" }
        // Counts the output's children first so that only the lines this command adds are
        // returned.
        val before = output.children.count().toInt()
        input._value = command
        input._fireShortcut(Key.ENTER)
        MockVaadin.clientRoundtrip()
        return output.children.skip(before.toLong()).map { it._textRecursively }.toList()
    }

    @Test
    fun terminalCommandsGiveTheirOutput(@TempDir dir: Path) {
        val group = Name.parse("/term")
        data.executeCommand(CalendarCommand(Calendar(Name.parse("/term/holidays"), "Public holidays"), CalendarCommand.Action.CREATE))
        data.executeCommand(PropertyCommand(group, Property("owner", "ops").setGroup(group), PropertyCommand.Action.SET))
        // A license file holding only a type, which the load command below is expected to reject.
        val license = dir.resolve("license.yaml").toFile().apply { writeText("type: ENTERPRISE\n") }
        panel<TerminalPanel>()

        val job = terminal("job show /admin/updaters/calendar")
        assertEquals("job show /admin/updaters/calendar", job[0])
        assertTrue(job[1].contains("type: CALENDAR_UPDATE"), job.toString())
        assertEquals(listOf("group set /term", "Group set to /term"), terminal("group set /term"))
        // Works as a short name because the earlier group set made /term the current group, so
        // holidays resolves to /term/holidays.
        assertTrue(terminal("calendar show holidays")[1].contains("description: Public holidays"))
        assertTrue(terminal("property list /term")[1].matches(Regex(".*owner +ops.*")))
        assertTrue(terminal("acl list /")[1].matches(Regex(".*/ +admin +Write.*")))
        assertTrue(terminal("server license load $license")[1].startsWith("Invalid license"))
        assertTrue(terminal("history")[1].contains("group set /term"))
        terminal("clear")
        // Clear leaves a single empty child, not an empty output.
        assertEquals(listOf(""), _get<Text> { id = "terminal-panel-output" }.children.map { it._textRecursively }.toList())
    }

    @Test
    fun terminalRecallsCompletesRefusesUnknownCommandsAndMasksPasswords() {
        panel<TerminalPanel>()
        val input = _get<TextField> { id = "terminal-panel-input" }
        // Seeds the history with a command before the unknown one.
        terminal("group set /flow")
        assertEquals(listOf("frobnicate", "Unknown command"), terminal("frobnicate"))
        // The echoed line masks the password's value, while history (checked below) keeps the line
        // as typed.
        assertEquals("server license load password=********", terminal("server license load password=secret")[0])

        input._value = "gro"
        val recalled = listOf(Key.ARROW_UP, Key.ARROW_UP, Key.ARROW_DOWN, Key.ARROW_DOWN).map {
            input._fireShortcut(it)
            MockVaadin.clientRoundtrip()
            input.value
        }
        // Up recalls the newest entry first and skips frobnicate, so unknown commands are not
        // kept; going down past the newest entry restores the half-typed gro.
        assertEquals(listOf("server license load password=secret", "group set /flow", "server license load password=secret", "gro"), recalled)

        input._value = "j"
        // Tab completes j to job show and prints that command's usage line to the output.
        input._fireShortcut(Key.TAB)
        MockVaadin.clientRoundtrip()
        assertEquals("job show ", input.value)
        assertEquals("job show <name>", _get<Text> { id = "terminal-panel-output" }.children.toList().last()._textRecursively)
    }
}
