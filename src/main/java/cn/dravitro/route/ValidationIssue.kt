/*
 * One problem with a code and message, optionally naming affected point and edge indices, both
 * empty by default.
 */
package cn.dravitro.route

data class ValidationIssue(val code: ValidationCode, val message: String, val pointIndices: List<Int> =emptyList(), val edgeIndices: List<Int> =emptyList())
