package eu.lanlevik.waiter

/** Брошено, если контент ресторана непригоден (чужая схема, нет id/названия/языков). */
class RestaurantException(message: String) : Exception(message)
