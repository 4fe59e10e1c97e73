package kr.co.lorvivex.counter

/**
 * 한글 자판(두벌식)으로 입력된 스캐너 코드를 원래 영문 키로 되돌린다.
 * 스캐너는 키를 누르므로, 태블릿의 하드웨어 자판이 한글이면 바코드의 영문이 자모로 들어온다.
 */
object HangulRestore {
    /** 자모 → 두벌식에서 그 자모를 치는 키. 겹모음·겹받침은 두 키. */
    private val KEYS: Map<Char, String> =
        "ㅂㅈㄷㄱㅅㅛㅕㅑㅐㅔㅁㄴㅇㄹㅎㅗㅓㅏㅣㅋㅌㅊㅍㅠㅜㅡㅃㅉㄸㄲㅆㅒㅖ"
            .zip("qwertyuiopasdfghjklzxcvbnmQWERTOP") { jamo, key -> jamo to key.toString() }
            .toMap() + mapOf(
            'ㅘ' to "hk", 'ㅙ' to "ho", 'ㅚ' to "hl", 'ㅝ' to "nj", 'ㅞ' to "np", 'ㅟ' to "nl", 'ㅢ' to "ml",
            'ㄳ' to "rt", 'ㄵ' to "sw", 'ㄶ' to "sg", 'ㄺ' to "fr", 'ㄻ' to "fa", 'ㄼ' to "fq", 'ㄽ' to "ft",
            'ㄾ' to "fx", 'ㄿ' to "fv", 'ㅀ' to "fg", 'ㅄ' to "qt",
        )

    // 완성형 음절(가~힣)의 초성·중성·종성 순서. 종성 0번은 받침 없음.
    private const val INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ"
    private const val MEDIALS = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ"
    private const val FINALS = " ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ"

    fun restore(s: String): String = buildString {
        for (c in s) {
            if (c in '가'..'힣') {
                // 음절은 (초성 × 21 + 중성) × 28 + 종성 순으로 놓여 있다
                val i = c - '가'
                append(KEYS.getValue(INITIALS[i / 588]))
                append(KEYS.getValue(MEDIALS[i % 588 / 28]))
                if (i % 28 > 0) append(KEYS.getValue(FINALS[i % 28]))
            } else {
                append(KEYS[c] ?: c)
            }
        }
    }
}
