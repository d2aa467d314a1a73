/*
 * Works out the application's base path from the browser's current URL. It then builds absolute
 * paths and named window targets from that base for opening pages.
 */
package com.melrelix.web.util

import com.vaadin.flow.component.UI
import com.vaadin.flow.router.RouteConfiguration
import java.net.URL

object PageUtils {
    @Volatile
    private var root = "/"
    @Volatile
    private var inited = false
    fun init() {
        if (!inited) {
            UI.getCurrent().page.fetchCurrentURL { url: URL ->
                var path = url.path
                RouteConfiguration.forApplicationScope().availableRoutes
                    .forEach {
                        val template = it.template
                        // For example, the URL path /app/orders with the route template orders
                        // becomes /app/, so root is /app/.
                        if (path.endsWith("/$template")) {
                            path = path.removeSuffix(template)
                        }
                    }
                root = path
                inited = true
            }
        }
    }
    /**
     * Until the fetch callback has run, root stays /, so /orders/5 resolves to /orders/5.
     */
    fun getEffectivePath(path: String): String {
        return root + path.trimStart('/')
    }
    fun getTarget(path: String): String {
        // Pages that share a first path segment share a window: /orders/5 gives the target
        // _bc_orders.
        val key = path.trimStart('/').split("/").firstOrNull() ?: "default"
        return "_bc_$key"
    }
    fun open(path: String) {
        UI.getCurrent()
            .page.open(getEffectivePath(path), getTarget(path))
    }
}
