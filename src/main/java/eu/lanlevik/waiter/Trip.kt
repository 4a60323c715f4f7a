/*
 * Immutable value holding an id, a kind, an optional table and a list of order strings.
 */
package eu.lanlevik.waiter

data class Trip(val id: String, val kind: String, val table: String?, val orders: List<String>)
