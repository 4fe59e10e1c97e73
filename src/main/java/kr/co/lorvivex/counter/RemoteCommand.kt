/*
 * Holds one remote command with an id, a type and optional values.
 */
package kr.co.lorvivex.counter

data class RemoteCommand(
    val id: Long,
    val type: String,
    val value: Int? = null,
    val text: String? = null,
)
