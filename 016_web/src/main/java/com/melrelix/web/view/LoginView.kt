/*
 * Shows a user name and password form. On success it stores the new connection in the session,
 * clears the logout flag and navigates to the desktop view, whose beforeEnter checks both.
 */
package com.melrelix.web.view

import com.melrelix.core.Program
import com.melrelix.messaging.CommandConnection
import com.melrelix.web.component.Icon
import com.melrelix.web.route.flag.Logout
import com.melrelix.web.util.ConnectionManager
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Styles
import com.vaadin.flow.component.Key
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.dependency.StyleSheet
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.textfield.PasswordField
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.router.PageTitle
import com.vaadin.flow.router.Route

/**
 * Logs the user in with a connection of their own, kept in the session for the desktop.
 */
@Route("login")
@PageTitle("Login | MelreLix")
@StyleSheet("context://css/melrelix.css")
class LoginView : Div() {
    private val userField = TextField(Intl.format("User name")).apply {
        setId("login-user")
        isAutofocus = true
    }
    private val passwordField = PasswordField(Intl.format("Password")).apply { setId("login-password") }
    private val loginButton = Button(Intl.format("Log in")) { login() }.apply {
        setId("login-button")
        addThemeVariants(ButtonVariant.LUMO_PRIMARY)
        // Enter on the page clicks the button, so either field can submit.
        addClickShortcut(Key.ENTER)
    }

    init {
        addClassName(Styles.LOGIN_VIEW)
        add(Icon.MELRELIX_LANDSCAPE.asComponent().apply { element.classList.add(Styles.LOGO) })
        add(Div(userField, passwordField, loginButton).apply { addClassName(Styles.FLEX_VERTICAL) })
        add(Div().apply {
            addClassName(Styles.COPYRIGHT)
            text = Program.getCopyright()
        })
    }

    /**
     * A failed login has already been shown to the user by the connection manager.
     */
    private fun login() {
        val connection = ConnectionManager.connect(userField.value, passwordField.value)
        // Emptied whether or not the connect succeeded.
        passwordField.clear()
        if (connection != null) {
            val ui = UI.getCurrent()
            ui.session.setAttribute(CommandConnection::class.java, connection)
            // Without this, a session that logged out earlier would be sent straight back here by
            // the desktop view's check.
            ui.session.setAttribute(Logout::class.java, null)
            ui.navigate(DesktopView::class.java)
        }
    }
}
