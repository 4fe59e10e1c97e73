/*
 * OfflinePack.update replaces its whole pack with this salt and hash list.
 */
package kr.co.lorvivex.counter

data class OfflinePackData(val salt: String, val hashes: List<String>)
