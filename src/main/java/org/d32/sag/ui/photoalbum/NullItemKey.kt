/*
 * A key function that returns null for every value it is given.
 */
package org.d32.sag.ui.photoalbum

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
