/*
 * Ties ConnectionManager's lifetime to the servlet context by starting it when the context is
 * initialised and stopping it when the context is destroyed, logging each event at debug level.
 */
package com.melrelix.web.util

import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import javax.servlet.ServletContextEvent
import javax.servlet.ServletContextListener
import javax.servlet.annotation.WebListener
import org.apache.logging.log4j.Logger

/**
 * Lets the servlet container discover and register this listener without a deployment descriptor
 * entry.
 */
@WebListener
class ServletListener : ServletContextListener {
  private val logger: Logger = LogUtils.getLogger(ServletListener::class.java)

  override fun contextInitialized(sce: ServletContextEvent?) {
    Localise.logDebug(logger, "Servlet context initialised")

    ConnectionManager.start()
  }

  override fun contextDestroyed(sce: ServletContextEvent?) {
    Localise.logDebug(logger, "Servlet context destroyed")

    ConnectionManager.stop()
  }
}
