/*
 * Returns the item at an index wrapped in single quotes.
 */
package com.quatador.mobile.client.android.abu.bus.search

class SearchItemFormatter(private val items: Array<String>) : (Int) -> CharSequence {

    override fun invoke(index: Int): CharSequence = "'${items[index]}'"

}
