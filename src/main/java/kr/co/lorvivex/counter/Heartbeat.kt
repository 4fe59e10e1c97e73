/*
 * Immutable value pairing the Boolean flags reached and hasCommands.
 */
package kr.co.lorvivex.counter

data class Heartbeat(val reached: Boolean, val hasCommands: Boolean)
