package com.melrelix.web.util

import com.vaadin.flow.component.UI
import com.vaadin.flow.router.RouteConfiguration
import java.net.URL

object PageUtils {
    private var root = "/"
    private var inited = false
    fun init() {
        if (!inited) {
            UI.getCurrent().page.fetchCurrentURL { url: URL ->
                root = url.path
                inited = true
                RouteConfiguration.forApplicationScope().availableRoutes
                    .forEach {
                        val template = it.template
                        // Strips the current route from the page path to leave the application
                        // root, e.g. "/app/jobs" with route "jobs" gives "/app/".
                        if (root.endsWith(template)) {
                            root = root.removeSuffix(template)
                        }
                    }
            }
        }
    }
    fun getEffectivePath(path: String): String {
        return root + path.trimStart('/')
    }
    fun getTarget(path: String): String {
        // Uses the first path segment, so "/jobs/42" opens in window "_bc_jobs" and pages of one
        // section reuse the same window.
        val key = path.trimStart('/').split("/").firstOrNull() ?: "default"
        return "_bc_$key"
    }
    fun open(path: String) {
        UI.getCurrent()
            .page.open(getEffectivePath(path), getTarget(path))
    }
}
