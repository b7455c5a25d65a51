/*
 * Adapts a per-item span function to the index-based form a lazy grid expects, looking up the item
 * by index and passing the grid's span scope through unchanged.
 */
package org.d32.sag.ui.photoalbum

import androidx.compose.foundation.lazy.grid.GridItemSpan

internal class ItemSpanLookup(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
