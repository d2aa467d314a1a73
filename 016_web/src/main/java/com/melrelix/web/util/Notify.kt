/*
 * Builds and opens themed Vaadin notifications: info, warning, error and internal all delegate to
 * notification. That method lays out a caption, an optional description and, for internal errors,
 * a mailto link to the configured support address. Error notifications stay open until closed and
 * get a close button, and a full-size click-to-dismiss overlay is added to the UI. While open,
 * they are kept in a shared list so that closeAll can close those belonging to the current UI.
 */
package com.melrelix.web.util

import com.melrelix.core.Configs
import com.melrelix.core.config.StringConfig
import com.melrelix.web.component.HtmlText
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.icon.Icon
import com.vaadin.flow.component.notification.Notification
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.orderedlayout.VerticalLayout
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Collections

object Notify {
    /**
     * The address that internal errors ask the user to write to.
     */
    @field:StringConfig.Annotation(defaultValue = "support@example.com")
    const val CONFIG_SUPPORT_EMAIL = "melrelix.support.email"

    init {
        Configs.addConfigs(Notify::class.java)
    }

    enum class Type {INFO, WARNING, ERROR}
    private const val DURATION = 5000

    fun info(caption: String, description: String? = null, bar: Boolean = true): Notification =
        notification(caption, description, Type.INFO, bar, false)
    fun warning(caption: String, description: String? = null, bar: Boolean = true): Notification =
        notification(caption, description, Type.WARNING, bar, false)
    fun error(caption: String, description: String? = null, bar: Boolean = true): Notification =
        notification(caption, description, Type.ERROR, bar, false)
    fun internal(description: String, bar: Boolean = false): Notification =
        notification("Internal error", description, Type.ERROR, bar, true)

    fun notification(caption: String, description: String? = null, type: Type = Type.INFO, bar: Boolean = true, includeContactRequest: Boolean = false): Notification {
        // With bar true the content is a horizontal strip stretched across the top of the page;
        // with bar false it is a stacked box in the middle, without spacing.
        val contents = if (bar) HorizontalLayout() else VerticalLayout()
        contents.setPadding(false)
        if (!bar) {
            contents.setSpacing(false)
        }
        val captionText = Span(Intl.format(caption))
        captionText.element.style["font-weight"] = "bolder"
        val captionDiv = Div(captionText)
        contents.add(captionDiv)
        // The caption takes the free width, so later items such as the close button sit at the far
        // end.
        contents.setFlexGrow(1.0,captionDiv)

        if (!description.isNullOrBlank()) {
            val descriptionText = Span(Intl.format(description))
            contents.add(Div(descriptionText))
        }
        if (includeContactRequest) {
            contents.add(
                Div(
                    Span(Intl.format("Please contact ")),
                    // The description is percent-encoded as the link's subject, so it adds no markup.
                    HtmlText(Intl.format("<a href=\"mailto:%1\$s?subject=Internal error: %2\$s\">%1\$s</a>",
                            Configs.get("melrelix.support.email"), URLEncoder.encode(description, StandardCharsets.UTF_8).replace("+", "%20")))
                )
            )
        }

        val notification = Notification(contents)
        notification.addThemeName(when(type) {
            Type.INFO -> "bc-info"
            Type.WARNING -> "bc-warning"
            Type.ERROR -> "bc-error"
        })
        notification.position = if (bar) Notification.Position.TOP_STRETCH else Notification.Position.MIDDLE
        // A duration of 0 keeps the notification open until it is closed, which is why those cases
        // get a close button. For example, warning("Saved") uses the top bar and closes after 5000
        // ms, while internal("x") sits in the middle, stays open and shows the button.
        notification.duration = if (includeContactRequest || type == Type.ERROR) 0 else DURATION
        if (notification.duration == 0) {
            val closeButton = Button(Icon("lumo", "cross"))
            closeButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE)
            closeButton.element.setAttribute("aria-label", Intl.format("Close"))
            closeButton.addClickListener { notification.close() }
            contents.add(closeButton)
        }
        if (type == Type.ERROR) {
            // The overlay covers the whole UI, so a click on it removes the overlay and closes the
            // error notification.
            val overlay = Div()
            overlay.style["position"] = "absolute"
            overlay.style["top"] = "0"
            overlay.style["left"] = "0"
            overlay.style["width"] = "100%"
            overlay.style["height"] = "100%"
            overlay.addClickListener {
                val ui = UI.getCurrent()
                ui.access {
                    ui.remove(overlay)
                    if (notification.isOpened) {
                        notification.close()
                    }
                }
            }
            // Only error notifications enter the notifications list, so closeAll reaches only
            // them. Closing by any route removes the entry and detaches the overlay.
            notification.addOpenedChangeListener {
                if (it.isOpened) {
                    notifications.add(notification)
                } else {
                    notifications.remove(notification)
                    UI.getCurrent().access {
                        overlay.element.removeFromParent()
                    }
                }
            }
            val ui = UI.getCurrent()
            // UI changes go through access so that they run under the session lock.
            ui.access {
                ui.add(overlay)
            }
        }
        notification.open()
        return notification
    }

    /**
     * This list is shared by every session, so it is synchronized, and closeAll filters it by UI.
     */
    private val notifications: MutableList<Notification> = Collections.synchronizedList(mutableListOf())
    /**
     * Closes the current UI's errors and leaves those of other UIs alone. Iterates over a copy
     * because each close() triggers the listener that removes the notification from the list.
     */
    fun closeAll() = UI.getCurrent().let { ui -> synchronized(notifications) { notifications.filter { it.ui.orElse(null) == ui } } }.forEach { it.close() }
}
