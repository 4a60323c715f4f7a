/*
 * Holds a table's id, label and point as an immutable value compared by content.
 */
package eu.lanlevik.waiter

data class Table(val id: String, val label: String, val point: String)
