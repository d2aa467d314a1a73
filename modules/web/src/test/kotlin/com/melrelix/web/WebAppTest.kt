/*
 * Tests the web application end to end without a browser. The companion starts one server App and
 * its Hazelcast instance for the whole class, and each test gets a fresh Karibu MockVaadin UI.
 * Tests log in through the login view, drive the tree and job panel with Karibu's helpers, and
 * check the outcome in the UI, in the server's JobManager or through a second command client. The
 * server, its jobs and the config connection outlive each test, so the tests that load jobs each
 * use a name group of their own (/tree, /panel). The Configs are set before the App and the
 * ConnectionManager start, which is why startServer sets them first.
 */
package com.melrelix.web

import com.github.mvysny.kaributesting.v10.MockVaadin
import com.github.mvysny.kaributesting.v10.Routes
import com.github.mvysny.kaributesting.v10._click
import com.github.mvysny.kaributesting.v10._clickItemWithCaption
import com.github.mvysny.kaributesting.v10._find
import com.github.mvysny.kaributesting.v10._fireDomEvent
import com.github.mvysny.kaributesting.v10._fireEvent
import com.github.mvysny.kaributesting.v10._get
import com.github.mvysny.kaributesting.v10._fireValueChange
import com.github.mvysny.kaributesting.v10._value
import com.github.mvysny.kaributesting.v10._textRecursively
import com.github.mvysny.kaributesting.v10.clearNotifications
import com.github.mvysny.kaributesting.v10.getNotifications
import com.melrelix.core.Configs
import com.melrelix.core.Day
import com.melrelix.core.InetSocketAddress
import com.melrelix.core.Localise
import com.melrelix.core.Name
import com.melrelix.core.NetUtils
import com.melrelix.core.Time
import com.melrelix.core.job.Command
import com.melrelix.core.job.CommandJob
import com.melrelix.core.job.Job
import com.melrelix.core.job.SQLJob
import com.melrelix.core.schedule.DailySchedule
import com.melrelix.core.user.LocalUser
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.Connection
import com.melrelix.messaging.Hazelcast
import com.melrelix.messaging.message.CalendarCommand
import com.melrelix.messaging.message.JobCommand
import com.melrelix.messaging.message.JobControl
import com.melrelix.messaging.message.calendar.Calendar
import com.melrelix.server.App
import com.melrelix.server.JobManager
import com.melrelix.server.PersistManager
import com.melrelix.web.component.JobModeField
import com.melrelix.web.component.NameTree
import com.melrelix.web.util.ConnectionManager
import com.melrelix.web.util.Modifiers
import com.melrelix.web.view.DesktopView
import com.melrelix.web.view.LoginView
import com.vaadin.flow.component.BlurNotifier
import com.vaadin.flow.component.ClickEvent
import com.vaadin.flow.component.FocusNotifier
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.component.radiobutton.RadioButtonGroup
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs
import com.vaadin.flow.component.textfield.PasswordField
import com.vaadin.flow.component.textfield.TextField
import elemental.json.Json
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

/**
 * The web app as a user drives it, browserless: a server of the test's own runs in this JVM (its
 * own cluster name, a free port of 127.0.0.1, data and password directories in a temporary
 * directory), and the app connects to it through its config connection as it does in its servlet
 * container. Jobs of licensed types are loaded as a restart loads them.
 */
class WebAppTest {

    /**
     * State shared by every test of the class, made once when the class loads. The server it
     * describes keeps running from the first test to the last.
     */
    companion object {
        private val dir: Path = Files.createTempDirectory("web-test")
        /**
         * The socket is closed by use before the App binds the port. The number also names the
         * cluster: port 40123 gives cluster web-test-40123.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private lateinit var hazelcast: com.hazelcast.core.HazelcastInstance
        /**
         * Weekdays at 9:00. The enabled jobs get this schedule so they have a next execution and
         * therefore a stored status, which load waits for.
         */
        private val daily = DailySchedule(Time(9, 0, 0), Day.WEEKDAY)

        @BeforeAll
        @JvmStatic
        fun startServer() {
            Localise.addBundle("bc-server")
            NetUtils.setDefaultHostName(Hazelcast.DEFAULT_HOST)
            NetUtils.setDefaultPort(Hazelcast.DEFAULT_PORT)
            val cluster = "web-test-$port"
            // These must be in place before App is built and ConnectionManager.start runs. The
            // running file is the signal that the server is up.
            Configs.set("MELRELIX_RUNNING_FILE", dir.resolve("running").toString())
            Configs.set("melrelix.user.password.directory", dir.resolve("passwords").toString())
            Configs.set("MELRELIX_WEB_USER_PASSWORD", "web")
            Configs.set(ConnectionManager.CONFIG_SERVERS, "127.0.0.1:$port")
            val data = Files.createDirectories(dir.resolve("data")).toString()
            // -c gives the cluster name, -d the data directory, and the last argument is the
            // address the server listens on.
            val app = App(arrayOf("-c", cluster, "-d", data, "127.0.0.1:$port"))
            // More than one Hazelcast instance can live in this JVM, so the one whose group name
            // is this cluster is picked. It already exists once App is constructed; otherwise
            // first throws.
            hazelcast = com.hazelcast.core.Hazelcast.getAllHazelcastInstances()
                .first { it.config.groupConfig.name == cluster }
            // The thread is a daemon, so a run that never returns cannot keep the JVM alive after
            // the tests.
            Thread(app::run).apply { isDaemon = true }.start()
            await("server start") { dir.resolve("running").toFile().exists() }
            // This starts only once the server runs. The connection can still open later, which is
            // why loginAdmin retries.
            ConnectionManager.start()
        }

        @AfterAll
        @JvmStatic
        fun stopServer() {
            // The web app's connection is closed first, then the scheduler is stopped, then the
            // Hazelcast instance is shut down under them.
            ConnectionManager.stop()
            JobManager.getInstance(hazelcast).stopScheduler()
            hazelcast.shutdown()
        }

        /**
         * Polls every 100 ms and fails the test after 30 s, naming what it waited for. Between
         * polls it runs the UI queue, so changes pushed from server messages reach the mock UI.
         * startServer calls this before any UI exists, hence the null check.
         */
        private fun await(what: String, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 30000
            while (!condition()) {
                assertTrue(System.currentTimeMillis() < end, "timed out waiting for $what")
                if (UI.getCurrent() != null) MockVaadin.runUIQueue()
                Thread.sleep(100)
            }
        }

        /**
         * Each job is saved to persistence and then announced to the JobManager, in that order. A
         * DISABLED job is not awaited because no status is stored for it.
         */
        private fun load(vararg jobs: Job) = jobs.forEach { job ->
            PersistManager.getInstance(hazelcast)
                .save(job, com.melrelix.server.ConnectionManager.getConnection(hazelcast), 0)
            JobManager.getInstance(hazelcast).messageLoaded(job.name, job)
            // a scheduled job's status is stored once its next execution is known
            if (job.mode != Job.Mode.DISABLED)
                await("status of ${job.name}") { Hazelcast.getJobStatusMap(hazelcast).containsKey(job.name) }
        }

        /** Another client of the cluster, as the command line client is. */
        private fun client() = CommandConnection("admin", LocalUser.getPassword("admin"), Connection.Type.COMMAND,
            listOf(InetSocketAddress("127.0.0.1", port)))
    }

    /**
     * Each test starts with a fresh mock session and UI, with the routes found in the web package.
     */
    @BeforeEach
    fun setUp() = MockVaadin.setup(Routes().autoDiscoverViews("com.melrelix.web"))

    @AfterEach
    fun tearDown() = MockVaadin.tearDown()

    /**
     * Navigating to "" shows the login view. The round trip then runs the pending UI work, so the
     * resulting view and any notification are present when this returns.
     */
    private fun login(password: String) {
        UI.getCurrent().navigate("")
        _get<TextField> { id = "login-user" }.enter("admin")
        _get<PasswordField> { id = "login-password" }._value = password
        _get<Button> { id = "login-button" }._click()
        MockVaadin.clientRoundtrip()
    }

    private fun loginAdmin() {
        // the first login may come before the config connection is up
        await("login") {
            // Cleared on each attempt so a failed try's notification does not survive into the
            // test's assertions. The condition is met once the desktop view is shown.
            clearNotifications()
            login(LocalUser.getPassword("admin"))
            _find<DesktopView>().isNotEmpty()
        }
    }

    /** A value the user enters. */
    private fun TextField.enter(value: String) {
        _value = value
        // Firing the change as from the client runs the listeners that react only to user edits,
        // which setting _value alone would not.
        _fireValueChange(true)
    }

    /**
     * Notifications are joined with " | ". A single notification gives just its text, which is
     * what the tests compare.
     */
    private fun notifications() = getNotifications().joinToString(" | ") { n -> n.children.toList().joinToString("") { it.element.textRecursively } }

    /**
     * Gives null when the name's row is not shown, for example while its group is collapsed or
     * after it is removed.
     */
    private fun row(name: String) = _find<Div>().firstOrNull { it.element.getAttribute("aria-label") == name }

    /**
     * select uses child 0 as the group's expander and child 1 as the label. This throws if the row
     * is not shown.
     */
    private fun rowChild(name: String, index: Int) = row(name)!!.children.toList()[index] as Span

    /** Expands the groups of the name in the tree and selects it. */
    private fun select(name: String) {
        // For "/tree/jobs/a" the parts are [tree, jobs, a]. The loop expands "/tree" and then
        // "/tree/jobs", clicking an expander only when the group is not already expanded. Finally
        // it clicks the label of "/tree/jobs/a" itself.
        val parts = Name.parse(name).toString().trim('/').split("/")
        for (i in 1 until parts.size) {
            val group = "/" + parts.take(i).joinToString("/")
            if (row(group)?.element?.getAttribute("bc-expanded") != "true") rowChild(group, 0)._click()
            MockVaadin.clientRoundtrip()
        }
        rowChild(name, 1)._click()
        MockVaadin.clientRoundtrip()
    }

    private fun showTab(text: String) {
        // Setting the parent's selected tab does what a click on the tab would do.
        val tab = _get<Tab> { label = text }
        (tab.parent.get() as Tabs).selectedTab = tab
        MockVaadin.clientRoundtrip()
    }

    /**
     * The first visible button with this class, since buttons of hidden forms can carry the same
     * class.
     */
    private fun formButton(className: String) = _find<Button>().first { it.hasClassName(className) && it.isVisible }

    @Test
    fun logsInWithTheServersMessageForAWrongPasswordAndLogsOut() {
        login("wrong")
        assertTrue(_find<LoginView>().isNotEmpty())
        assertEquals("User name or password incorrect", notifications())

        loginAdmin()
        _get<MenuBar>()._clickItemWithCaption("Logout")
        MockVaadin.clientRoundtrip()
        assertTrue(_find<LoginView>().isNotEmpty())
        // After logout, navigating to the desktop ends on the login view again.
        UI.getCurrent().navigate(DesktopView::class.java)
        assertTrue(_find<LoginView>().isNotEmpty(), "logged out")
    }

    @Test
    fun jobTreeShowsTheServersNamesWithStatusAndFollowsOtherClients() {
        // The job is enabled and scheduled, so load waits for its status. The calendar is made
        // through another client, so the tree shows names it did not create itself.
        load(CommandJob(Name.parse("/tree/jobs/a")).setUserName("melrelix").setHostName("localhost")
                 .setCommand(Command("true")).setMode(Job.Mode.ENABLED).addSchedules(listOf(daily)))
        val other = client()
        other.sendReceive(CalendarCommand(Calendar(Name.parse("/tree/holidays")), CalendarCommand.Action.CREATE))
        loginAdmin()

        select("/tree/jobs/a")
        val icon = rowChild("/tree/jobs/a", 1).children.findFirst().get()
        assertTrue(icon.element.classList.contains("fa-cog"))
        assertTrue(icon.element.classList.any { it.startsWith("bc-state-") }, "status icon")
        assertTrue(rowChild("/tree/holidays", 1).children.findFirst().get().element.classList.contains("fa-calendar-alt"))
        select("/tree/holidays")

        other.sendReceive(JobControl(Name.parse("/tree/jobs/a"), Job.Mode.DISABLED))
        other.sendReceive(JobCommand(Name.parse("/tree/jobs/a"), JobCommand.Action.DELETE))
        other.sendReceive(CalendarCommand(Calendar(Name.parse("/tree/jobs/b")), CalendarCommand.Action.CREATE))
        // The other client's changes arrive as messages, so the test waits for them; await runs
        // the UI queue that applies them to the tree.
        await("other client's changes") { row("/tree/jobs/a") == null && row("/tree/jobs/b") != null }
        // the other client's names leave the user's selection alone
        assertEquals(Name.parse("/tree/holidays"), _get<NameTree>().data!!.selected.name)
        other.close()
    }

    @Test
    fun jobPanelShowsChangesAndControlsJobs() {
        // The SQL job is disabled, so load stores it without waiting for a status.
        load(CommandJob(Name.parse("/panel/hello")).setUserName("melrelix").setHostName("localhost")
                 .setCommand(Command("echo hello")).setDescription("Says hello").setMode(Job.Mode.ENABLED)
                 .addSchedules(listOf(daily)),
             SQLJob(Name.parse("/panel/report")).setSQL(listOf("select 1"))
                 .setURL(URI("jdbc:postgresql://localhost/demo")).setMode(Job.Mode.DISABLED).addSchedules(listOf(daily)))
        loginAdmin()
        val jobs = JobManager.getInstance(hazelcast)

        // shows the job; force start (Alt) and kill through JobControl
        select("/panel/hello")
        assertEquals("Says hello", _get<TextField> { id = "job-panel-description" }.value)
        showTab("Status")
        // Reports Alt as held, which is why the start button shows fa-forward. The click event's
        // arguments are click count 1, button 0 and altKey true.
        UI.getCurrent().session.getAttribute(Modifiers::class.java).modifiersChanged(true, false, false)
        val start = _get<Button> { id = "job-panel-start" }
        assertTrue(start.icon.element.classList.contains("fa-forward"))
        start._fireEvent(ClickEvent<Button>(start, true, 0, 0, 0, 0, 1, 0, false, false, true, false))
        await("started") { _get<TextField> { id = "job-panel-state" }.value.startsWith("Starting") }
        _get<Button> { id = "job-panel-stop" }._click()
        await("killing") { _get<TextField> { id = "job-panel-state" }.value.startsWith("Killing") }

        // the mode field sets the mode through JobControl
        select("/panel/report")
        // For each mode the test unlocks the field through its lock icon, picks the radio value,
        // fires the field's change and waits for the JobManager's copy of the job. The order ends
        // on DISABLED, the mode the job was loaded with.
        for (mode in listOf(Job.Mode.BYPASS, Job.Mode.ENABLED, Job.Mode.DISABLED)) {
            val modeField = _get<JobModeField>()
            modeField._get<Span> { classes = "fa-lock" }._fireDomEvent("click", Json.createObject())
            modeField._get<RadioButtonGroup<Job.Mode>>()._value = mode
            modeField._fireDomEvent("change", Json.createObject())
            MockVaadin.clientRoundtrip()
            await("mode $mode") { jobs.getJob(Name.parse("/panel/report")).mode == mode }
        }

        // an update of a licensed type is refused with the licence's message
        showTab("Details")
        // The first click starts the edit and the second sends the update, which the licence
        // refuses. Undo then puts the form back.
        formButton("bc-action")._click()
        _get<TextField> { id = "job-panel-description" }.enter("Reports")
        formButton("bc-action")._click()
        MockVaadin.clientRoundtrip()
        assertEquals("SQL jobs not licensed", notifications())
        clearNotifications()
        formButton("bc-undo")._click()

        // a new job: an empty name is shown on its field, and the create is refused
        select("/panel")
        // With /panel selected, the menu's Job item opens a new job's form.
        _get<MenuBar>()._clickItemWithCaption("Job")
        MockVaadin.clientRoundtrip()
        // the browser's select shows the new job's type
        assertNotNull(_get<Select<Job.Type>> { id = "job-panel-type" }.element.getProperty("value"))
        val name = _get<TextField> { id = "job-panel-name" }
        // Focus, empty value, then blur, so the name field validates on leaving and marks itself
        // invalid.
        name._fireEvent(FocusNotifier.FocusEvent(name, true))
        name.enter("")
        name._fireEvent(BlurNotifier.BlurEvent(name, true))
        MockVaadin.clientRoundtrip()
        assertTrue(name.isInvalid, "empty name")
        name.enter("/panel/new")
        // the everyone role may run jobs on example.com's hosts
        _get<TextField> { classes = "bc-user-host-user" }.enter("app")
        _get<TextField> { classes = "bc-user-host-host" }.enter("example.com")
        _get<TextField> { id = "job-panel-command" }.enter("date")
        MockVaadin.clientRoundtrip()
        formButton("bc-action")._click()
        MockVaadin.clientRoundtrip()
        assertEquals("Command jobs not licensed", notifications())
        clearNotifications()
        formButton("bc-undo")._click()

        // delete through the menu, confirmed
        select("/panel/report")
        // The Confirm button belongs to the dialog the menu item opens. The deletion is checked in
        // the JobManager.
        _get<MenuBar>()._clickItemWithCaption("Delete")
        _get<Button> { text = "Confirm" }._click()
        MockVaadin.clientRoundtrip()
        await("deleted") { jobs.getJob(Name.parse("/panel/report")) == null }
    }
}
