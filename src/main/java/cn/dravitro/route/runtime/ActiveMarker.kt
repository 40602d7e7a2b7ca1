/*
 * Pairs a session id with provider names; equality compares both fields.
 */
package cn.dravitro.route.runtime

data class ActiveMarker(val sessionId: Long, val providers: Set<String>)
