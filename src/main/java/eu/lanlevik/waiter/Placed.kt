package eu.lanlevik.waiter

/**
 * Принятый заказ вместе с корзиной, из которой он собран.
 */
class Placed(val order: Order, val cart: Cart)
