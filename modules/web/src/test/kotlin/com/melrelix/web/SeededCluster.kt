package com.melrelix.web

import com.melrelix.core.Configs
import com.melrelix.web.util.ConnectionManager
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * The cluster the web tests log in to, started once for the test run: PostgreSQL for the JDBC
 * status service, then the server (SeededServer) as a process of its own on 127.0.0.1:5896. The
 * server refuses root, so the tests run as another user. This JVM takes the settings the web
 * application is started with, and its connection manager starts as the servlet listener starts it.
 */
object SeededCluster {
    const val SERVER = "127.0.0.1:5896"

    // in the module's build directory, which the next clean removes
    private val dir: File = Files.createTempDirectory(Files.createDirectories(Path.of("target").toAbsolutePath()), "web-test").toFile()
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        started = true
        val settings = mapOf(
            "MELRELIX_CLUSTER_NAME" to "web-test",
            "melrelix.user.password.directory" to File(dir, "passwords").path,
            "MELRELIX_WEB_USER_PASSWORD" to "web-test")
        // read as the configs are defined, so before any of the program's classes
        settings.forEach { (name, value) -> System.setProperty(name, value) }
        System.setProperty("MELRELIX_SERVERS", SERVER)
        System.setProperty("melrelix.echo", "true")

        File(dir, "data").mkdirs()
        val postgres = File("/usr/lib/postgresql").listFiles()!!.maxByOrNull { it.name }!!.resolve("bin")
        val port = ServerSocket(0).use { it.localPort }
        run(postgres.resolve("initdb").path, "-D", "$dir/pg", "-A", "trust", "-U", System.getProperty("user.name"))
        run(postgres.resolve("pg_ctl").path, "-D", "$dir/pg", "-w", "-l", "$dir/pg.log",
            "-o", "-p $port -k $dir -c listen_addresses=127.0.0.1", "start")
        val server = ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path,
                "-cp", System.getProperty("java.class.path"), "-DMELRELIX_RUNNING_FILE=$dir/running",
                "-Dmelrelix.status.service=JDBC", "-Djdbc.url=jdbc:postgresql://127.0.0.1:$port/postgres",
                "-Djdbc.user=${System.getProperty("user.name")}", "-Djdbc.password=unused", "-Djdbc.table.status=web_status") +
                settings.map { (name, value) -> "-D$name=$value" } +
                listOf(SeededServer::class.java.name, "$dir/data", SERVER, "$dir/seeded"))
            .redirectErrorStream(true).redirectOutput(File(dir, "server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread {
            server.destroy()
            server.waitFor(20, TimeUnit.SECONDS)
            run(postgres.resolve("pg_ctl").path, "-D", "$dir/pg", "-m", "immediate", "stop")
        })
        for (i in 0 until 120) {
            if (File(dir, "seeded").exists() || !server.isAlive) break
            Thread.sleep(500)
        }
        check(File(dir, "seeded").exists()) { "server did not start:\n" + File(dir, "server.log").readText() }

        ConnectionManager.start()
        for (i in 0 until 60) {
            if (Configs.isClustered()) break
            Thread.sleep(500)
        }
        check(Configs.isClustered()) { "the web application's config connection did not open" }
    }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(File(dir, "pg-command.log")).start()
        check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { File(dir, "pg-command.log").readText() }
    }
}
