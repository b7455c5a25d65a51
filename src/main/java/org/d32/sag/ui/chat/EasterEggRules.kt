/*
 * Finds chat easter eggs: keyword and clover checks on one message body, and a heart-reply check
 * that pairs a message with the previous one.
 */
package org.d32.sag.ui.chat

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

fun messageEasterEggs(body: String?): Set<EasterEgg> {
    // Stripping whitespace lets keywords split by spaces still match; a null body becomes empty
    // and yields no eggs.
    val text = body.orEmpty().replace(Regex("\\s+"), "")
    return buildSet {
        if ("잘자" in text) add(EasterEgg.GOOD_NIGHT)
        if ("생일축하" in text) add(EasterEgg.BIRTHDAY)
        if ("보고싶" in text) add(EasterEgg.BLOSSOMS)
        // Five clover symbols: 🍀 (U+1F340), ☘, ♣, ♧
        if (text.codePoints().filter { it == 0x1F340 || it == '☘'.code || it == '♣'.code || it == '♧'.code }.limit(5).count() == 5L) {
            add(EasterEgg.CLOVERS)
        }
    }
}

fun isHeartExchange(previousSender: Int, previousBody: String?, previousTime: String, sender: Int, body: String?, time: String): Boolean {
    if (sender == previousSender || !containsHeart(previousBody) || !containsHeart(body)) return false
    return runCatching {
        // Replacing the space with T lets space-separated timestamps parse; any parse failure
        // gives false.
        val first = LocalDateTime.parse(previousTime.replace(' ', 'T'))
        val second = LocalDateTime.parse(time.replace(' ', 'T'))
        val difference = ChronoUnit.SECONDS.between(first, second)
        // The reply must come 0 to 10 seconds later, inclusive. For example, 12:00:00 then
        // 12:00:07 gives 7, which is true; an earlier reply gives a negative value, which is
        // false.
        difference in 0..10
    }.getOrDefault(false)
}
