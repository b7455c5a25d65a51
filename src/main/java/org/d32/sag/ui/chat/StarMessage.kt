/*
 * True when the text holds at least five code points from the set; null text gives false.
 */
package org.d32.sag.ui.chat

fun hasStarRain(text: String?): Boolean = text
    ?.codePoints()
    ?.filter { cp ->
        cp == 0x2B50 ||
            cp == 0x1F31F ||
            cp == 0x1F320 ||
            cp == 0x2728 ||
            cp == 0x2605 ||
            cp == 0x2606 ||
            cp == 0x2726 ||
            cp == 0x2727
    }
    ?.limit(5)
    ?.count() == 5L
