package eu.lanlevik.waiter

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/**
 * The server stand-in (stubs/server) started as the README starts it, on 127.0.0.1 and a free
 * port, over a fresh copy of its sample data that a test may edit as a tester does.
 */
class StandIn private constructor(val port: Int, val dir: File, private val process: Process) {
    val base = "http://127.0.0.1:$port"

    fun file(name: String) = File(dir, name)

    fun stop() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        fun start(): StandIn {
            val dir = Files.createTempDirectory("waiter-stand-in").toFile()
            File("stubs/server/data").copyRecursively(dir)
            val port = ServerSocket(0).use { it.localPort }
            val java = File(System.getProperty("java.home"), "bin/java").path
            val process = ProcessBuilder(java, "stubs/server/WaiterServer.java", "$port", dir.path)
                .redirectErrorStream(true).redirectOutput(File(dir, "server.out")).start()
            val until = System.currentTimeMillis() + 60_000
            while (System.currentTimeMillis() < until) {
                if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return StandIn(port, dir, process)
                if (!process.isAlive) break
                Thread.sleep(100)
            }
            process.destroy()
            error("the stand-in did not start: " + File(dir, "server.out").readText())
        }
    }
}
