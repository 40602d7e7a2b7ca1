/*
 * Collects validation issues; the result counts as valid exactly when the issue list is empty.
 */
package cn.dravitro.route

data class ValidationResult(val issues: List<ValidationIssue>) { val isValid: Boolean get() = issues.isEmpty() }
