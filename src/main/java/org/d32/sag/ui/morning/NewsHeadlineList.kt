/*
 * Renders a dim heading followed by at most five headlines. Each headline is clipped to two lines
 * with an ellipsis and, when it has a source, is followed by that source in smaller, fainter text.
 */
package org.d32.sag.ui.morning

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.d32.sag.data.api.NewsHeadline

/** 제목 아래 헤드라인 최대 5개. 빈 목록이면 제목만 남는다. */
@Composable
fun NewsHeadlineList(title: String, headlines: List<NewsHeadline>) {
    Column {
        Text(title, color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp)
        // take(5) drops everything after the fifth item, so eight headlines show as the first five
        // in list order.
        headlines.take(5).forEach { headline ->
            Text(
                "· ${headline.title}",
                modifier = Modifier.padding(top = 8.dp),
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 15.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            headline.source?.let {
                Text(it, color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp)
            }
        }
    }
}
