package eu.lanlevik.waiter

/** A menu category: its id and its name per language. */
data class Category(val id: String, val name: Map<String, String>)
