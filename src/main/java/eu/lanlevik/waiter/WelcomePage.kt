package eu.lanlevik.waiter

/**
 * Localized welcome text: language tag, greeting, tagline and call-to-action label.
 */
data class WelcomePage(
    val lang: String,
    val greeting: String,
    val tagline: String,
    val cta: String,
)
