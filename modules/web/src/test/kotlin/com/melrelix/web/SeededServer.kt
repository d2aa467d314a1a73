package com.melrelix.web

import com.melrelix.core.Localise
import com.melrelix.core.Name
import com.melrelix.core.NetUtils
import com.melrelix.core.Program
import com.melrelix.core.job.Command
import com.melrelix.core.job.CommandJob
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Job
import com.melrelix.core.job.Status
import com.melrelix.messaging.Hazelcast
import com.melrelix.server.App
import com.melrelix.server.ConnectionManager
import com.melrelix.server.JobManager
import com.melrelix.server.PersistManager
import java.io.File

/**
 * The web tests' server, a process of its own: the server App with a job flow loaded through its
 * own managers as a restart loads saved jobs, since the commands refuse jobs with conditions under
 * the free licence. Arguments: the data directory, the server's address, and a file made once the
 * jobs are loaded.
 */
object SeededServer {
    @JvmStatic
    fun main(args: Array<String>) {
        Localise.addBundle("bc-server")
        NetUtils.setDefaultHostName(Hazelcast.DEFAULT_HOST)
        NetUtils.setDefaultPort(Hazelcast.DEFAULT_PORT)
        val app = App(arrayOf("-d", args[0], args[1]))
        val hazelcast = com.hazelcast.core.Hazelcast.getAllHazelcastInstances().first()
        // as the server's main ends, e.g. on SIGTERM
        Thread { app.run().let { Program.exit(it, it != 0, false) } }.start()
        val running = File(com.melrelix.core.Configs.get<String>("MELRELIX_RUNNING_FILE"))
        while (!running.exists()) Thread.sleep(200)
        for (job in flow()) {
            PersistManager.getInstance(hazelcast).save(job, ConnectionManager.getConnection(hazelcast), 0)
            JobManager.getInstance(hazelcast).messageLoaded(job.name, job)
        }
        File(args[2]).createNewFile()
    }

    /**
     * /flow/extract, then /flow/load when it succeeds, then /flow/report and /audit/check.
     */
    fun flow(): List<Job> {
        fun job(name: String, vararg after: Pair<String, Status.Result>) = CommandJob(Name.parse(name))
            .setUserName("melrelix").setHostName("localhost").setCommand(Command("true"))
            .apply { after.forEach { addCondition(Condition(Condition.Type.ALL, Name.parse(it.first), null, it.second, null)) } }
        return listOf(job("/flow/extract"), job("/flow/load", "/flow/extract" to Status.Result.SUCCESS),
            job("/flow/report", "/flow/load" to Status.Result.SUCCESS), job("/audit/check", "/flow/load" to Status.Result.ERROR))
    }
}
