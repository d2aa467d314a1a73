/*
 * Routes the empty path to a view. Before entering, it forwards to the desktop view, or to the
 * login view when the session holds a logout marker or has no connected command connection.
 */
package com.melrelix.web.route

import com.melrelix.messaging.CommandConnection
import com.melrelix.web.route.flag.Logout
import com.melrelix.web.view.DesktopView
import com.melrelix.web.view.LoginView
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.router.BeforeEnterEvent
import com.vaadin.flow.router.BeforeEnterObserver
import com.vaadin.flow.router.PageTitle
import com.vaadin.flow.router.Route

@Route("")
@PageTitle("Welcome | MelreLix")
class Default: Div(), BeforeEnterObserver {
    override fun beforeEnter(event: BeforeEnterEvent?) {
        var redirect: Class<out Component> = DesktopView::class.java

        val currentUI = UI.getCurrent()
        val session = currentUI.session
        val logout = session.getAttribute(Logout::class.java)
        // The logout marker is checked first, so a session that has logged out goes to login even
        // if its connection is still up.
        if (logout != null) {
            redirect = LoginView::class.java
        }
        else {
            val cc = session.getAttribute(CommandConnection::class.java)
            if (cc == null || !cc.isConnected) {
                redirect = LoginView::class.java
            }
        }

        event?.forwardTo(redirect)
    }
}
