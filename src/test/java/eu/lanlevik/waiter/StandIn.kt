package eu.lanlevik.waiter

import org.json.JSONObject
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.file.Files

/**
 * The server stand-in (stubs/server) started as the README starts it, on 127.0.0.1 and a free
 * port, over a fresh copy of its sample data that a test may edit as a tester does.
 */
class StandIn private constructor(val port: Int, val dir: File, private var process: Process) {
    val base = "http://127.0.0.1:$port"

    fun file(name: String) = File(dir, name)

    /** A tester's edit: the robot's state, re-read by the server on each request. */
    fun robot(json: String) = file("robot.json").writeText(json)

    /** A tester's event, taken by the server as the next one. */
    fun event(json: String) = file("events.jsonl").appendText(json + "\n")

    /** GET on the server, as JSON. */
    fun get(path: String) = JSONObject(URL(base + path).readText())

    /** The server goes down and comes back on the same port with the same files: a new boot, no carts. */
    fun restart() {
        stop()
        process = launch(port, dir)
    }

    fun stop() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        fun start(): StandIn {
            val dir = Files.createTempDirectory("waiter-stand-in").toFile()
            File("stubs/server/data").copyRecursively(dir)
            val port = ServerSocket(0).use { it.localPort }
            return StandIn(port, dir, launch(port, dir))
        }

        private fun launch(port: Int, dir: File): Process {
            val java = File(System.getProperty("java.home"), "bin/java").path
            val process = ProcessBuilder(java, "stubs/server/WaiterServer.java", "$port", dir.path)
                .redirectErrorStream(true).redirectOutput(File(dir, "server.out")).start()
            val until = System.currentTimeMillis() + 60_000
            while (System.currentTimeMillis() < until) {
                if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return process
                if (!process.isAlive) break
                Thread.sleep(100)
            }
            process.destroy()
            error("the stand-in did not start: " + File(dir, "server.out").readText())
        }
    }
}
