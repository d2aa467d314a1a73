/*
 * Builds a signed-in user's screen from the connection that the login view left in the session.
 * beforeEnter sends a logged-out, connectionless or disconnected session to the login view;
 * otherwise open gives one NameData to the name tree and all panels, adds the menu, split frames,
 * heartbeat and lock, and restores the layout. Connection events come back through a listener that
 * notifies, locks the screen or logs out. Each change to frames or splitters rewrites the layout
 * cookie. logout clears the session attributes that beforeEnter checks, then leaves for the login
 * view.
 */
package com.melrelix.web.view

import com.melrelix.core.Name
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.Connection
import com.melrelix.web.component.Icon
import com.melrelix.web.component.NameTree
import com.melrelix.web.component.SplitPanel
import com.melrelix.web.data.DesktopBean
import com.melrelix.web.data.NameData
import com.melrelix.web.data.PanelBean
import com.melrelix.web.data.PanelsBean
import com.melrelix.web.panel.AbstractPanel
import com.melrelix.web.panel.CalendarPanel
import com.melrelix.web.panel.HistoryPanel
import com.melrelix.web.panel.JobFlowPanel
import com.melrelix.web.panel.JobOutputPanel
import com.melrelix.web.panel.JobPanel
import com.melrelix.web.panel.PropertiesPanel
import com.melrelix.web.panel.TabsPanel
import com.melrelix.web.panel.TerminalPanel
import com.melrelix.web.route.flag.Logout
import com.melrelix.web.util.CookieUtils
import com.melrelix.web.util.Heartbeat
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Modifiers
import com.melrelix.web.util.Notify
import com.melrelix.web.util.PageUtils
import com.melrelix.web.util.Styles
import com.melrelix.web.util.TabsPanels
import com.melrelix.web.util.UserSession
import com.melrelix.web.util.access
import com.melrelix.web.window.AboutWindow
import com.melrelix.web.window.LicensesWindow
import com.melrelix.web.window.LimitsWindow
import com.vaadin.flow.component.AttachEvent
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.Key
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.dependency.CssImport
import com.vaadin.flow.component.dependency.NpmPackage
import com.vaadin.flow.component.dependency.StyleSheet
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.menubar.MenuBar
import com.vaadin.flow.component.textfield.PasswordField
import com.vaadin.flow.router.BeforeEnterEvent
import com.vaadin.flow.router.BeforeEnterObserver
import com.vaadin.flow.router.PageTitle
import com.vaadin.flow.router.Route
import kotlinx.serialization.json.Json

/**
 * The desktop of a logged in user: a menu, and frames of tabs side by side, split by splitters,
 * holding the panels. The layout is kept in a cookie. An idle connection locks the screen until the
 * user gives their password again.
 */
@Route("desktop")
@PageTitle("MelreLix")
@NpmPackage(value = "@fortawesome/fontawesome-free", version = "5.15.4")
@CssImport("@fortawesome/fontawesome-free/css/all.css")
@StyleSheet("context://css/melrelix.css")
class DesktopView : Div(), BeforeEnterObserver {
    /**
     * Set only by the first beforeEnter that passes the checks and never reset here, so later
     * entries into the same instance skip open.
     */
    private var connection: CommandConnection? = null
    val panels = SplitPanel()
    /**
     * One tab frame per frame of the layout; layout also adds each frame to panels and hooks its
     * listeners to saveLayout.
     */
    private val frames = TabsPanels()
    private val lockMessage = Span()
    private val lockPassword = PasswordField().apply { placeholder = Intl.format("Password") }
    /**
     * An overlay that starts hidden; createLock fills it with the unlock form and showLock reveals
     * it.
     */
    private val lock = Div().apply {
        addClassName(Styles.SCREEN_LOCK)
        style[Styles.Z_INDEX] = Styles.Z_INDEX_SCREEN_LOCK
        isVisible = false
    }

    init {
        addClassName(Styles.DESKTOP_VIEW)
    }

    override fun beforeEnter(event: BeforeEnterEvent) {
        val session = event.ui.session
        val connection = session.getAttribute(CommandConnection::class.java)
        // Any one of these forwards: the flag set by logout, no connection stored by the login
        // view, or a stored connection that has dropped.
        if (session.getAttribute(Logout::class.java) != null || connection == null || !connection.isConnected) {
            event.forwardTo(LoginView::class.java)
        } else if (this.connection == null) {
            this.connection = connection
            open(connection)
        }
    }

    private fun open(connection: CommandConnection) {
        Intl.init()
        PageUtils.init()
        // The job panel's controls listen to the modifier keys through the session.
        val modifiers = Modifiers()
        // The same Modifiers instance is also added to the view as a child below, so the session
        // and the page share it.
        UI.getCurrent().session.setAttribute(Modifiers::class.java, modifiers)

        // This one NameData goes to the tree and all seven panels, and the root is selected
        // through it once the layout is built.
        val data = NameData(connection, this)
        val nameTree = NameTree().apply { setId(NAMES) }
        val jobPanel = JobPanel()
        val propertiesPanel = PropertiesPanel()
        val historyPanel = HistoryPanel()
        val jobOutputPanel = JobOutputPanel()
        val calendarPanel = CalendarPanel()
        val jobFlowPanel = JobFlowPanel()
        val terminalPanel = TerminalPanel()
        listOf(jobPanel, propertiesPanel, historyPanel, jobOutputPanel, calendarPanel, jobFlowPanel, terminalPanel).forEach { it.data = data }
        jobPanel.setDesktopView(this)
        jobPanel.setJobOutputPanel(jobOutputPanel)
        nameTree.desktopView = this
        nameTree.calendarPanel = calendarPanel
        nameTree.jobPanel = jobPanel
        nameTree.propertiesPanel = propertiesPanel
        nameTree.data = data

        add(createMenu(connection, data, nameTree), panels, modifiers, Heartbeat(connection), createLock(connection))
        // Listed in this order; any that the layout does not name are appended to the last frame
        // in this order.
        layout(listOf(nameTree, jobPanel, propertiesPanel, historyPanel, jobOutputPanel, calendarPanel, jobFlowPanel, terminalPanel), jobPanel, propertiesPanel)
        data.select(Name.ROOT)

        connection.setConnectionListener(object : Connection.ConnectionListener {
            override fun connected(reason: String) = access(this@DesktopView) { Notify.info(reason) }
            override fun disconnected(reason: String) = access(this@DesktopView) { Notify.warning(reason) }
            override fun locked(reason: String) = access(this@DesktopView) { showLock(reason) }
            override fun closed(reason: String?) {
                // Only a close that was not asked for here has a reason.
                if (reason != null) access(this@DesktopView) {
                    // logout then removes this listener and closes the connection itself.
                    Notify.error(reason)
                    logout()
                }
            }
        })
    }

    private fun createMenu(connection: CommandConnection, data: NameData, nameTree: NameTree) = MenuBar().apply {
        addClassName(Styles.MENU)
        addItem(Icon.MELRELIX.asComponent())
        addItem(Intl.format("New")).subMenu.apply {
            addItem(Intl.format("Job")) { nameTree.createName(Name.ROOT, NameData.Type.JOB) }
            addItem(Intl.format("Calendar")) { nameTree.createName(Name.ROOT, NameData.Type.CALENDAR) }
            addItem(Intl.format("Property")) { nameTree.createName(Name.ROOT, NameData.Type.PROPERTY) }
        }
        // Does nothing when no name is selected.
        addItem(Intl.format("Delete")) { data.selected.name?.let { nameTree.deleteName(it) } }
        addItem(Div(Icon.USER.asComponent(), Span(connection.userName))).subMenu.apply {
            addItem(Intl.format("About")) { AboutWindow().open() }
            addItem(Intl.format("Licenses")) { LicensesWindow(connection).open() }
            addItem(Intl.format("Limits")) { LimitsWindow(connection).open() }
            addItem(Intl.format("Logout")) { logout() }
        }
    }

    private fun createLock(connection: CommandConnection) = lock.apply {
        // The overlay hides only after a successful authenticate; the password field is emptied
        // either way.
        val unlock = Button(Intl.format("Unlock")) {
            if (connection.authenticate(lockPassword.value)) {
                isVisible = false
            } else {
                Notify.error(Intl.format("Password incorrect"))
            }
            lockPassword.clear()
        }
        // Enter clicks Unlock only for key events inside the overlay.
        unlock.addClickShortcut(Key.ENTER).listenOn(this)
        add(Icon.MELRELIX_LANDSCAPE.asComponent(), lockMessage, lockPassword, unlock)
    }

    private fun showLock(reason: String) {
        lockMessage.text = reason
        lock.isVisible = true
        lockPassword.focus()
    }

    override fun onAttach(attachEvent: AttachEvent) {
        // Covers a view attached while the connection is already locked, using the inactivity
        // message instead of a reason from an event.
        if (connection?.isLocked == true) {
            showLock(Intl.format("Locked due to inactivity."))
        }
    }

    /**
     * Places the panels in the frames of the layout kept in the cookie, or else of the default
     * layout; a panel the layout does not name goes to the last frame. A panel that showed a name
     * shows it again.
     */
    private fun layout(components: List<Component>, jobPanel: JobPanel, propertiesPanel: PropertiesPanel) {
        // Falls back to DEFAULT_LAYOUT when the cookie is missing, does not decode as a
        // DesktopBean, or has no frames, so at least one frame exists for the last() below.
        val bean = CookieUtils.getCookieValue(LAYOUT)
            ?.let { runCatching { Json.decodeFromString<DesktopBean>(it) }.getOrNull() }
            ?.takeIf { it.frames.isNotEmpty() } ?: DEFAULT_LAYOUT
        // Keyed by component id; removing an entry once it is placed keeps each component in one
        // frame, even if the cookie names it twice or names an unknown id.
        val byId = components.associateBy { it.id.get() }.toMutableMap()
        for (frameBean in bean.frames) {
            val frame = frames.addPanel()
            for (panelBean in frameBean.panels) {
                byId.remove(panelBean.name)?.let { component ->
                    addTab(frame, component)
                    // Parsed for any panel that has a value, but used only by the job and
                    // properties panels; a null value restores nothing.
                    val name = panelBean.value?.let { Name.parse(it, null) }
                    if (name != null && component == jobPanel) jobPanel.setValue(name)
                    if (name != null && component == propertiesPanel) propertiesPanel.setValue(name)
                }
            }
            frameBean.selected?.let { frame.select(it) }
            panels.add(frame, false)
        }
        // Whatever the layout did not place goes to the last frame; with the default layout that
        // is the third frame, after job-output and terminal-panel.
        byId.values.forEach { addTab(frames.panels.last(), it) }
        panels.resetSplitters()
        // After the reset, stored positions are applied by index; extra positions find no panel
        // and are dropped, and missing ones keep the reset value. The default puts the first
        // splitter at 20.0 and the second at 55.0.
        bean.splitters.forEachIndexed { index, position -> panels.panels.getOrNull(index)?.splitterPosition = position }

        // These listeners are added only after the layout is built, so restoring it does not write
        // the cookie; after that, each frame or splitter change saves the whole layout.
        frames.listeners.add { saveLayout() }
        panels.panels.forEach { panel -> panel.listeners.add { saveLayout() } }
    }

    private fun addTab(frame: TabsPanel, component: Component) {
        // Panels supply their own tab; any other component gets a fixed title and the home icon.
        if (component is AbstractPanel) frame.addTab(component)
        else frame.addTab(component, Intl.format("Jobs/Calendars"), Icon.HOME)
    }

    private fun saveLayout() {
        // Serialises the state of the whole view, not just the part that changed.
        CookieUtils.setCookie(LAYOUT, Json.encodeToString(DesktopBean.serializer(), DesktopBean(this)))
    }

    fun selectPanel(panel: Component) {
        frames.select(panel)
    }

    /**
     * Closes the user's connection and windows and returns to the login view.
     */
    private fun logout() {
        val ui = UI.getCurrent()
        // From now on beforeEnter forwards to the login view, until a new login clears this flag.
        ui.session.setAttribute(Logout::class.java, Logout())
        ui.session.setAttribute(CommandConnection::class.java, null)
        connection?.apply {
            // The listener is removed before close, so no closed callback reaches this view and
            // starts logout again.
            setConnectionListener(null)
            close()
        }
        UserSession.close()
        Notify.closeAll()
        ui.navigate(LoginView::class.java)
    }

    companion object {
        private const val LAYOUT = "desktop"
        private const val NAMES = "names"

        /**
         * Three frames: the name tree; then job, properties and history; then output and terminal.
         * layout uses this whenever the cookie supplies no frames.
         */
        private val DEFAULT_LAYOUT = DesktopBean(
            mutableListOf(20.0, 55.0),
            mutableListOf(
                PanelsBean(mutableListOf(PanelBean(NAMES))),
                PanelsBean(mutableListOf(PanelBean("job-panel"), PanelBean("properties"), PanelBean("job-history"))),
                PanelsBean(mutableListOf(PanelBean("job-output"), PanelBean("terminal-panel"))),
            )
        )
    }
}
