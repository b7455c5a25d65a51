/*
 * Maps a grid index to the key computed for that item.
 */
package org.d32.sag.ui.photoalbum

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
