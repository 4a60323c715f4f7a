package eu.lanlevik.waiter

/** Итог остановки: состояние робота и причина отмены. */
class Stopped(val robot: RobotState?, val cancel: String?) {
    /**
     * A null cancel is not failed; only the exact value "failed" is.
     */
    val failed: Boolean get() = cancel == "failed"
    // Едет дальше, если отмены не было и робот возвращается.
    fun drivesOnAnyway(before: RobotState?) =
        cancel == "none" && (robot ?: before)?.state == "returning"
}
