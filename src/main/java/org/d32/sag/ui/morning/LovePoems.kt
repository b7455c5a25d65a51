/*
 * Holds a fixed, private list of titled three-line Korean poems and picks one for each calendar
 * day. todaysLovePoem turns the current local date into a day count and reduces it modulo the list
 * size. The same poem therefore comes back for the whole day, and the poems advance one list entry
 * per day, wrapping to the first after the last. Nothing is mutated, so calls can happen in any
 * order.
 */
package org.d32.sag.ui.morning

import java.time.LocalDate

/**
 * List order decides which poem shows on which date, so inserting, removing or reordering entries
 * shifts the poem for every day. The list must stay non-empty, because the modulo in
 * todaysLovePoem would otherwise divide by zero and throw ArithmeticException.
 */
private val LOVE_POEMS = listOf(
    LovePoem(listOf("네가 잠든 사이에도", "내 마음은 너를 향해", "조용히 걷고 있었다"), "밤의 걸음"),
    LovePoem(listOf("사랑은 멀리서도", "따뜻한 것", "네 생각만으로 아침이 데워진다"), "온기"),
    LovePoem(listOf("천 마디 말보다", "네 이름 한 번 부르는 게", "더 오래 마음에 남는다"), "이름"),
    LovePoem(listOf("좋아한다는 말 대신", "오늘도 네 안부를", "먼저 묻는다"), "안부"),
    LovePoem(listOf("사랑이란", "매일 조금씩", "너에게 물드는 일"), "물듦"),
    LovePoem(listOf("네가 없던 자리에", "네가 있고 나서야", "그 자리가 얼마나 컸는지 알았다"), "빈자리"),
    LovePoem(listOf("잊었다 생각한 날에도", "너는 문득", "가장 먼저 떠오른다"), "문득"),
    LovePoem(listOf("사랑은 크게 말하지 않아도", "손끝 하나로도", "다 전해지는 것"), "손끝"),
    LovePoem(listOf("보고 싶다는 말을", "삼키고 삼키다", "결국 네게 전화를 건다"), "삼킨 말"),
    LovePoem(listOf("너를 사랑하고 나서야", "세상의 모든 노래 가사가", "다 내 얘기 같았다"), "노래"),
    LovePoem(listOf("멀어도 괜찮다", "같은 하늘 아래", "같은 달을 보고 있으니까"), "같은 달"),
    LovePoem(listOf("사랑은 정답이 아니라", "함께 헤매는", "가장 다정한 길"), "다정한 길"),
    LovePoem(listOf("네가 웃으면", "내 하루도", "따라 웃는다"), "웃음"),
    LovePoem(listOf("오래 사랑한다는 건", "특별한 날이 아니라", "평범한 하루를 함께 쌓는 일"), "평범한 하루"),
    LovePoem(listOf("새벽에 깨어", "제일 먼저 한 일은", "네게 잘 잤냐고 묻는 것이었다"), "새벽"),
    LovePoem(listOf("너라는 계절은", "봄도 아니면서", "내내 따뜻했다"), "계절"),
    LovePoem(listOf("사랑은 크기가 아니라", "얼마나 자주", "생각나는가의 문제였다"), "빈도"),
    LovePoem(listOf("우산 하나를 나눠 쓰다", "한쪽 어깨가 젖어도", "네가 마르면 됐다"), "우산"),
    LovePoem(listOf("긴 하루의 끝에", "네 목소리 하나로", "모든 게 괜찮아졌다"), "목소리"),
    LovePoem(listOf("사랑이 어려운 게 아니라", "너 아닌 사람을", "사랑하는 게 어려웠다"), "너 아닌"),
    LovePoem(listOf("별을 세다가", "결국 네 얼굴 하나로", "다시 돌아왔다"), "별 세기"),
    LovePoem(listOf("네가 곁에 있으면", "말수가 줄어드는데", "마음은 오히려 더 시끄러워진다"), "말수"),
    LovePoem(listOf("사랑은 도착이 아니라", "매일 다시", "너를 향해 걷는 일"), "다시 걷는 일"),
    LovePoem(listOf("작은 습관 하나에도", "네가 스며 있어", "혼자여도 혼자가 아니다"), "습관"),
    LovePoem(listOf("첫눈이 오면", "네게 가장 먼저", "말해주고 싶다"), "첫눈"),
    LovePoem(listOf("네 손을 잡으면", "걷는 속도가", "저절로 너에게 맞춰진다"), "속도"),
    LovePoem(listOf("사랑한다는 말은", "아껴서 하는 게 아니라", "자주 해도 닳지 않는 말"), "닳지 않는 말"),
    LovePoem(listOf("커피가 식어가도", "네 이야기를 듣는 시간은", "식지 않았다"), "식지 않는 시간"),
    LovePoem(listOf("네가 슬프면", "이유를 몰라도", "내 마음도 함께 흐려졌다"), "흐림"),
    LovePoem(listOf("사랑은 화려한 순간이 아니라", "지친 하루 끝", "가장 편한 얼굴을 보여줄 수 있는 사람"), "편한 얼굴"),
    LovePoem(listOf("네 이름을 쓰다가", "괜히", "혼자 웃는다"), "혼자 웃음"),
    LovePoem(listOf("걷다가 멈춰선 건", "너를", "조금 더 오래 보고 싶어서였다"), "멈춤"),
    LovePoem(listOf("사랑은 완벽한 사람을", "찾는 게 아니라", "서로의 모자람을 알아가는 일"), "모자람"),
    LovePoem(listOf("너의 하루가 궁금해서", "괜히", "일찍 잠에서 깬다"), "궁금함"),
    LovePoem(listOf("사소한 안부가", "쌓이고 쌓여", "사랑이 되었다"), "쌓임"),
    LovePoem(listOf("바람이 차가운 날에도", "네 생각을 하면", "속은 늘 봄이었다"), "속의 봄"),
    LovePoem(listOf("사랑은 눈에 보이지 않지만", "네가 웃을 때마다", "분명히 보였다"), "보이는 마음"),
    LovePoem(listOf("힘든 날엔", "말없이", "네 곁에 앉아 있고 싶다"), "곁"),
    LovePoem(listOf("너를 만나고 나서야", "혼자였던 시간이", "얼마나 조용했는지 알았다"), "조용함"),
    LovePoem(listOf("사랑은 크게 약속하지 않아도", "매일의 작은 다정함으로", "충분히 증명된다"), "작은 다정함"),
    LovePoem(listOf("빗소리를 듣다가", "네게", "전화를 걸고 싶어졌다"), "빗소리"),
    LovePoem(listOf("네가 있는 곳이", "언제부턴가", "내 마음의 집이 되었다"), "마음의 집"),
    LovePoem(listOf("사랑은 두 사람이", "같은 방향을 보며", "나란히 걷는 일"), "나란히"),
    LovePoem(listOf("오늘 하루도", "네가 무사했다는 것만으로", "충분히 감사했다"), "무사함"),
    LovePoem(listOf("멀리 있어도", "네 걱정 하나로", "가까이 있는 것 같았다"), "걱정"),
    LovePoem(listOf("사랑은 말보다", "함께 보낸 시간이", "더 많은 것을 말해준다"), "함께한 시간"),
    LovePoem(listOf("네 웃음소리가", "오늘 하루 중", "가장 좋은 소리였다"), "좋은 소리"),
    LovePoem(listOf("사랑이 식을까 걱정될 땐", "처음 만난 날을", "가만히 떠올려 본다"), "처음"),
    LovePoem(listOf("너의 하루 끝에", "내가 있다는 사실이", "오늘도 나를 살게 했다"), "살게 하는 일"),
    LovePoem(listOf("사랑은 특별한 이벤트가 아니라", "매일 밤 무사히", "잘 자라는 인사"), "잘 자"),
    LovePoem(listOf("네게 하고 싶은 말은 많은데", "결국 하는 말은", "보고 싶다는 그 말뿐이다"), "보고 싶다"),
    LovePoem(listOf("사랑은 서로를 바꾸는 게 아니라", "있는 그대로", "받아들이는 일"), "있는 그대로"),
    LovePoem(listOf("너와 걷던 길을", "혼자 걸을 때도", "네가 함께 있는 것 같다"), "그 길"),
    LovePoem(listOf("사랑은 시간이 지나도", "설렘 대신", "믿음으로 남는 것"), "믿음"),
    LovePoem(listOf("힘든 하루를 견딘 건", "저녁에 만날", "너 하나 때문이었다"), "저녁"),
    LovePoem(listOf("네 앞에서는", "잘 보이고 싶은 마음보다", "그냥 나이고 싶은 마음이 컸다"), "그냥 나"),
    LovePoem(listOf("사랑은 화려한 말보다", "곁을 지키는", "꾸준함이었다"), "꾸준함"),
    LovePoem(listOf("문자 하나에도", "온종일", "기분이 달라졌다"), "문자 하나"),
    LovePoem(listOf("사랑은 잃을까 두려운 게 아니라", "지켜내고 싶은", "마음이 커지는 일"), "지켜냄"),
    LovePoem(listOf("네가 준 사소한 것들이", "지금의 나를", "만들었다"), "사소한 것들"),
    LovePoem(listOf("바쁜 하루 속에서도", "너를 떠올릴 때만은", "잠시 느려졌다"), "느려짐"),
    LovePoem(listOf("사랑은 완성이 아니라", "매일 새로", "쓰는 이야기"), "새로 쓰는 이야기"),
    LovePoem(listOf("네 옆자리가", "세상에서", "가장 편한 자리였다"), "옆자리"),
    LovePoem(listOf("말하지 않아도", "네 표정만 봐도", "무슨 생각인지 알 것 같았다"), "표정"),
    LovePoem(listOf("사랑은 서로의 짐을", "나눠 드는 게 아니라", "같이 드는 일"), "함께 듦"),
    LovePoem(listOf("아침에 눈을 뜨면", "가장 먼저", "네가 떠올랐다"), "아침의 첫 생각"),
    LovePoem(listOf("긴 겨울도", "네가 있으면", "짧게 느껴졌다"), "짧은 겨울"),
    LovePoem(listOf("사랑은 정해진 크기가 없어서", "매일", "조금씩 더 커진다"), "커짐"),
    LovePoem(listOf("네가 잘 되길 바라는 마음이", "언제부턴가", "내 행복보다 커졌다"), "바람"),
    LovePoem(listOf("사랑은 결국", "서로에게", "가장 익숙한 사람이 되는 일"), "익숙함"),
    LovePoem(listOf("오늘도 무사히", "네 하루가 끝나길", "멀리서 바란다"), "멀리서 바람"),
)
/**
 * Returns the same poem for every call made on the same local date.
 */
fun todaysLovePoem(): LovePoem {
    // Reads the system clock in the default time zone, so the poem changes at local midnight.
    // Devices in different zones can show different poems at the same instant.
    val today = LocalDate.now()
    // Counts days since 1970-01-01, so consecutive dates differ by exactly one. Dates before that
    // day give negative values.
    val dayIndex = today.toEpochDay()
    // Kotlin's % keeps the sign of the dividend, so a negative day count gives a negative
    // remainder. Adding the size and taking % again brings any result into 0 until size. With 71
    // poems, day -1 gives -1 % 71 = -1, then -1 + 71 = 70, and 70 % 71 = 70, which is the last
    // poem. Day 143 gives 1, then 72, then 1, which is the second poem.
    val index = ((dayIndex % LOVE_POEMS.size) + LOVE_POEMS.size) % LOVE_POEMS.size
    // The index is always below the list size, which is an Int, so converting the Long to Int
    // cannot change its value.
    return LOVE_POEMS[index.toInt()]
}
