package kr.co.lorvivex.counter

import org.junit.Assert.assertEquals
import org.junit.Test

class HangulRestoreTest {
    @Test
    fun plainJamoBecomeTheirKeys() {
        assertEquals("qwertyuiop", HangulRestore.restore("ㅂㅈㄷㄱㅅㅛㅕㅑㅐㅔ"))
        assertEquals("asdfghjkl", HangulRestore.restore("ㅁㄴㅇㄹㅎㅗㅓㅏㅣ"))
        assertEquals("zxcvbnm", HangulRestore.restore("ㅋㅌㅊㅍㅠㅜㅡ"))
    }

    @Test
    fun shiftedJamoBecomeCapitals() {
        assertEquals("QWERTOP", HangulRestore.restore("ㅃㅉㄸㄲㅆㅒㅖ"))
    }

    @Test
    fun compoundVowelsAndFinalsBecomeTwoKeys() {
        assertEquals("hkhohlnjnpnlml", HangulRestore.restore("ㅘㅙㅚㅝㅞㅟㅢ"))
        assertEquals("rtswsgfrfafqftfxfvfgqt", HangulRestore.restore("ㄳㄵㄶㄺㄻㄼㄽㄾㄿㅀㅄ"))
    }

    @Test
    fun composedSyllablesAreSplitFirst() {
        // 가 = ㄱㅏ, 힣 = ㅎㅣㅎ, 닭 = ㄷㅏㄺ, 쐈 = ㅆㅘㅆ
        assertEquals("rkglgekfrThkT", HangulRestore.restore("가힣닭쐈"))
        assertEquals("MT-qr7h", HangulRestore.restore("MT-ㅂㄱ7ㅗ"))
    }

    @Test
    fun codesWithoutHangulStayAsTheyAre() {
        assertEquals("MT-1001 x", HangulRestore.restore("MT-1001 x"))
    }
}
