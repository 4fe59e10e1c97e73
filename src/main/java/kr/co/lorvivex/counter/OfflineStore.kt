package kr.co.lorvivex.counter

import java.io.File

/** 영속 JSON 을 임시파일→rename 원자 교체로 기록한다. */
internal fun writeAtomically(target: File, text: String) {
    val tmp = File(target.parentFile, target.name + ".tmp")
    tmp.writeText(text)
    // renameTo reports failure by returning false rather than throwing.
    if (!tmp.renameTo(target)) {
        target.writeText(text)  // rename 실패 시 직접 쓰고 tmp 정리
        tmp.delete()
    }
}
