/*
 * Rewrites the dish sheet's quantity and add-button labels from the flow's current quantity;
 * invoking it as a callback runs the same refresh.
 */
package eu.lanlevik.waiter

import android.widget.TextView

/** Refreshes the dish sheet's quantity and its add button with the price. */
internal class DishSheetShowAction(

    private val qty: TextView,
    private val screen: GuestScreenView,
    private val add: TextView,
    private val card: DishCard,
    private val restaurant: Restaurant,
) : Function0<Unit> {
    override fun invoke() {
        refresh()
    }

    fun refresh() {
        qty.setText(screen.flow.dishQty.toString())
        // Price is unitPrice times dishQty, so 4.5 and 2 shows 9.0.
        add.setText(GuestText.of(GuestText.W.ADD, screen.lang) + " \u00B7 " +
            GuestWords.money(card.unitPrice * screen.flow.dishQty, restaurant.currency, screen.lang))
    }
}
