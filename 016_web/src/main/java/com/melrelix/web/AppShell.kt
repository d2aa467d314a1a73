package com.melrelix.web

import com.melrelix.core.Configs
import com.melrelix.core.LogUtils
import com.melrelix.core.Program
import com.vaadin.flow.component.page.AppShellConfigurator
import com.vaadin.flow.component.page.BodySize
import com.vaadin.flow.component.page.Meta
import com.vaadin.flow.component.page.Push
import com.vaadin.flow.component.page.Viewport
import com.vaadin.flow.router.PageTitle

@Viewport("width=device-width, initial-scale=1")
@PageTitle("MelreLix")
@BodySize(height = "100vh", width = "100vw")
@Meta.Container(
    Meta(name = "author", content = "Example Vendor"),
    Meta(name = "copyright", content = "Example Vendor Pty Ltd and related entities")
)
@Push
class AppShell : AppShellConfigurator {

    companion object {
        init {
            val logger = LogUtils.getLogger(AppShell::class.java)
            LogUtils.consolePrint(logger, "${Program.getName()} ${Program.getVersion()}")
            LogUtils.consolePrint(logger, Program.getCopyright())
            LogUtils.consolePrint(logger, "Process ID: ${Program.posix.getpid()}")
            LogUtils.consolePrint(logger, "Java: ${Program.getJavaVersion()} ${Program.getJavaVendor()}")

            LogUtils.consolePrintConfigURL(logger)

            // The service line is printed only when Configs reports a service, so getService is
            // called only after hasService returns true.
            if (Configs.hasService()) {
                LogUtils.consolePrint(logger, "Configuration service: ${Configs.getService().serviceDescription}")
            }
        }
    }
}
