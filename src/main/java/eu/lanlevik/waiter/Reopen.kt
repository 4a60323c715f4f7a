package eu.lanlevik.waiter

import org.json.JSONObject

/**
 * Решения по окну Waiter для связи с кабинетом: показан ли он, просит ли кабинет открыть его,
 * что с этим делать, и состояние плитки Waiter в пульсе.
 */
object Reopen {

    /** Что сделать по запросу кабинета открыть Waiter. */
    enum class Do { INSTALLING, OPEN, BACK_FROM_MAPS, ALREADY_OPEN }

    /** Waiter на экране: служба работает и программа карт не поверх него. */
    fun shown(isRunning: Boolean, mapsOpen: Boolean): Boolean = isRunning && !mapsOpen

    /**
     * Токен запроса открыть Waiter из ответа кабинета (`"open_request": {"token": "..."}`);
     * null, если запроса нет или этот токен уже исполнен ([done]).
     */
    fun request(answer: JSONObject, done: String?): String? {
        // A missing, null or blank token reads as no request.
        val token = answer.optJSONObject("open_request")?.let { Json.str(it, "token") } ?: return null
        return if (token == done) null else token
    }

    /**
     * Установщик обновления открыт меньше [windowMs] назад. [openedAt] и [now] — по
     * elapsedRealtime; 0 — установщик не открывали.
     */
    fun installing(openedAt: Long, now: Long, windowMs: Long): Boolean =
        openedAt != 0L && now - openedAt < windowMs

    /**
     * An update being installed wins: Waiter must not cover the installer. Otherwise a stopped
     * Waiter is opened, one behind the maps is brought back, and a shown one is left as it is.
     */
    fun onRequest(isRunning: Boolean, mapsOpen: Boolean, installing: Boolean): Do = when {
        installing -> Do.INSTALLING
        !isRunning -> Do.OPEN
        mapsOpen -> Do.BACK_FROM_MAPS
        else -> Do.ALREADY_OPEN
    }

    /**
     * Состояние плитки Waiter для кабинета. `closed_for_s` — секунды с закрытия оператором
     * ([closedAt] и [now] по elapsedRealtime); null, если не закрыт или момент не записан (0).
     */
    fun overlayJson(
        isRunning: Boolean,
        closedByOperator: Boolean,
        autostart: Boolean,
        closedAt: Long,
        now: Long,
        mapsOpen: Boolean,
    ): JSONObject = JSONObject()
        .put("shown", shown(isRunning, mapsOpen))
        .put("running", isRunning)
        .put("maps_open", mapsOpen)
        .put("closed_by_operator", closedByOperator)
        .put("autostart", autostart)
        .put(
            "closed_for_s",
            if (closedByOperator && closedAt != 0L) (now - closedAt) / 1000 else JSONObject.NULL,
        )
}
