/*
 * Handles routing not-found errors. It navigates to the desktop view if the session's command
 * connection is connected, otherwise to the login view. It then shows an error notification naming
 * the missing path and reports status 404.
 */
package com.melrelix.web.route

import com.melrelix.messaging.CommandConnection
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Notify
import com.melrelix.web.view.DesktopView
import com.melrelix.web.view.LoginView
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.router.BeforeEnterEvent
import com.vaadin.flow.router.ErrorParameter
import com.vaadin.flow.router.HasErrorParameter
import com.vaadin.flow.router.NotFoundException
import com.vaadin.flow.router.PageTitle

@PageTitle("Not found | MelreLix")
class NotFound: Div(), HasErrorParameter<NotFoundException> {
    init {
        element.style.set("background", "var(--bc-blue)")
    }

    override fun setErrorParameter(event: BeforeEnterEvent?, parameter: ErrorParameter<NotFoundException>?): Int {
        val ui = event?.ui ?: UI.getCurrent()
        // The navigation and the notification run through ui.access with the session locked,
        // possibly after this method returns. The UI falls back to the current one when the event
        // is null.
        ui.access {
            val cc = ui.session.getAttribute(CommandConnection::class.java)
            if (cc != null && cc.isConnected) {
                ui.navigate(DesktopView::class.java)
            }
            else {
                ui.navigate(LoginView::class.java)
            }

            event?.location?.also { location ->
                Notify.error(Intl.format("Could not navigate to %1\$s", location.path))
            }
        }

        return 404
    }
}
