package com.melrelix.web.util

import com.melrelix.core.Configs
import com.melrelix.core.InetSocketAddress
import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.core.NetUtils
import com.melrelix.core.Program
import com.melrelix.core.Program.SignalHandler
import com.melrelix.core.config.StringConfig
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.Connection.Type
import com.melrelix.messaging.ConnectionException
import com.melrelix.messaging.ConnectionException.Reason
import com.melrelix.messaging.Hazelcast
import com.melrelix.messaging.WebConnection
import com.hazelcast.client.HazelcastClient
import com.vaadin.flow.component.UI
import java.util.concurrent.atomic.AtomicBoolean
import jnr.constants.platform.Signal
import org.apache.logging.log4j.Logger

object ConnectionManager : SignalHandler {

    private val logger: Logger = LogUtils.getLogger(ConnectionManager::class.java)

    /**
     * The servers of the cluster, as host:port separated by commas, e.g. "alpha:5701,beta"; none
     * means the default server.
     */
    @field:StringConfig.Annotation(startup = true)
    const val CONFIG_SERVERS = "MELRELIX_SERVERS"

    @Volatile
    private var configConnection: WebConnection? = null
    /**
     * Set while a background connect thread runs, so at most one such thread exists at a time.
     */
    private val configConnecting = AtomicBoolean().also { it.set(false) }
    private var configConnectionThread: Thread? = null

    init {
        Configs.addConfigs(ConnectionManager::class.java)
        NetUtils.setDefaultHostName(Hazelcast.DEFAULT_HOST)
        NetUtils.setDefaultPort(Hazelcast.DEFAULT_PORT)
        Program.registerHandler(this)
    }

    /**
     * Null, the default server, when none is configured.
     */
    private val servers: List<InetSocketAddress>? by lazy {
        Configs.get<String>(CONFIG_SERVERS).split(",").filter { it.isNotBlank() }
            .map { NetUtils.parseInetSocketAddress(it.trim()) }.ifEmpty { null }
    }

    fun start() {
        initConfigConnection()
    }

    fun stop() {
        CommandConnection.shutdown()
        // Interrupts a pending connect attempt; that thread ends quietly on InterruptedException.
        this.configConnectionThread?.interrupt()
        HazelcastClient.shutdownAll()
    }

    /**
     * @return `true` if clustered and connection to [WebConnection] server is
     * active; `false` otherwise, in which case connecting to [WebConnection]
     * server may have been started in the background.
     */
    private fun initConfigConnection(): Boolean {
        val clustered = Configs.isClustered()
        // Returns true only when clustered and connected. Otherwise it falls through and returns
        // false, even if a connection exists.
        if (clustered && configConnection?.isConnected == true) {
            return true
        }
        // Only the caller that flips the flag starts a thread. Callers during an attempt get false
        // without waiting.
        if (configConnecting.compareAndSet(false, true)) {
            configConnectionThread = Thread {
                try {
                    // A connection already closing is left alone. A null connection also passes
                    // this check, and then is just set to null.
                    if (configConnection?.isClosing != true) {
                        configConnection?.close()
                        configConnection = null
                    }
                    try {
                        Localise.logDebug(logger, "Opening config connection")
                        configConnection = WebConnection(servers)
                        // The configs are shared with the cluster through this connection.
                        Configs.setHazelcast(configConnection?.hazelcast)
                        Localise.logDebug(logger, " - connected: ${configConnection?.isConnected ?: false}")
                    } catch (ex: Exception) {
                        Localise.logError(logger, ex, "Could not connect to MelreLix server/s - %1\$s", ex.message)
                    }
                } catch (ex: InterruptedException) {
                    // Don't care because we expect to get interrupted - just die quietly.
                }
                // Cleared after every attempt, success or failure, so a later call can retry.
                configConnectionThread = null
                configConnecting.set(false)
            }
            configConnectionThread?.start()
        }
        return false
    } // initConfigConnection

    /**
     * Open a connection to the [CommandServer].
     *
     * @param   userName
     *          User name for connecting to the [CommandServer].
     * @param   password
     *          Password for connecting to the [CommandServer].
     * @return  The [CommandConnection], or `null` if no connection was made.
     */
    fun connect(userName: String, password: String): CommandConnection? {
        // A login only proceeds once the config connection is up. The first call may just start
        // connecting and report "not connected".
        if (initConfigConnection()) {
            val clientAddress = UI.getCurrent().session.browser.address
            // An unparseable client address is logged and sent as null rather than failing the
            // login.
            val remoteAddress = try {
                InetSocketAddress(clientAddress, 0)
            } catch (ex: Exception) {
                Localise.logWarn(logger, "Could not parse %1\$s - %2\$s", clientAddress.toString(), ex.message)
                null
            }
            return try {
                // Connect to web/configuration servers using supplied user name/pw
                CommandConnection(userName, password, Type.WEB, servers, remoteAddress)
            } catch (ex: ConnectionException) {
                showConnectionException(ex)
                null
            }
        }
        Notify.error(Intl.format("Not connected to a %1\$s server", "MelreLix"))
        return null
    }

    private fun showConnectionException(ex: ConnectionException) {
        val message = when (ex.reason) {
            Reason.AUTHENTICATION_ERROR -> Intl.format("User name or password incorrect")
            Reason.TIMEOUT_ERROR -> Intl.format("Time out confirming password")
            Reason.CONNECTION_ERROR -> Intl.format("Could not connect to a %1\$s server", "MelreLix")
            Reason.UNKNOWN -> Intl.format("Unexpected error - %1\$s", ex.message)
            else -> Intl.format("Unexpected error - %1\$s", ex.message)
        }
        Notify.error(message)
    }

    override fun signal(sig: Int) {
        val signal = Signal.valueOf(sig.toLong())
        Localise.logDebug(logger, "Received signal ${signal.description()} (${signal.value()})")
        // Any registered signal shuts down all connections.
        stop()
    }
}
