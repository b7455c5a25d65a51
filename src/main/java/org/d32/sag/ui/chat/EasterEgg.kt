/*
 * Kinds of chat easter eggs; messageEasterEggs can report all except HEART_EXCHANGE.
 */
package org.d32.sag.ui.chat

enum class EasterEgg { GOOD_NIGHT, BIRTHDAY, BLOSSOMS, CLOVERS, HEART_EXCHANGE }
