package eu.lanlevik.waiter

/**
 * One picture for the public screen.
 *
 * [kind] is `driving` / `idle` / `order` / `stop` when there is a venue, `none` when there is not.
 */
data class BigFrame(
  val kind: String,
  val image: String?,
  val title: String?,
  val price: String?,
  val dish: String?,
  val token: Long,
  // Captions around the title. Only an order card carries [lines] and a [footer].
  val kicker: String? = null,
  val subtitle: String? = null,
  val lines: List<String> = emptyList(),
  val footer: String? = null,
) {
  companion object {
    const val IDLE = "idle"
    const val DRIVING = "driving"
    /**
     * A spotted dish's frame: the constant is DISH but its value is `stop`, one of the kinds
     * listed above.
     */
    const val DISH = "stop"
    const val ORDER = "order"
    const val NONE = "none"
  }
}
