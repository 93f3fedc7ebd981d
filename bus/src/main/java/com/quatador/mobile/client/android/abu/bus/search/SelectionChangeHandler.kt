/*
 * Saves the selected indices as booleans alongside the route names, then tells the view model the
 * selection was saved.
 */
package com.quatador.mobile.client.android.abu.bus.search

internal class SelectionChangeHandler(
    private val activity: RouteSearchComposeActivity
) : (Set<Int>) -> Unit {
    override fun invoke(selected: Set<Int>) {
        updateSelectedItems(selected)
    }

    // Turns the selected indices into one flag per route name.
    private fun updateSelectedItems(it: Set<Int>) = with(activity) {
        val selectedItems = MutableList(routeNames.size) { false }
        // Indices must lie in 0 until routeNames.size; {0, 2} with three names gives [true, false,
        // true].
        it.forEach { index -> selectedItems[index] = true }
        forwardSaveSelected(routeNames, selectedItems.toBooleanArray())
        viewModel.onSelectionSaved()
    }
}
