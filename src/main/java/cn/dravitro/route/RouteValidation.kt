/*
 * Checks a route definition in stages and returns the issues found. Structural problems end the
 * check first: point count, missing or out-of-range coordinates and duplicate ids. This matters
 * because later stages need every coordinate. Polar and dateline routes stop it next, then routes
 * wider than 10 km. Only after those do the pairwise checks run: points within 0.1 m, crossing or
 * overlapping edges, and a closed ring with near-zero area. Geometry works on projected local
 * points in metres, with side and onSegment deciding orientation under a small tolerance.
 */
package cn.dravitro.route

import kotlin.math.abs
import kotlin.math.hypot

object RouteValidation {
    fun validate(route: RouteDefinition): ValidationResult {
        val issues = mutableListOf<ValidationIssue>()
        // A closed ring needs three points to enclose anything; an open path needs two.
        val required = if (route.closed) 3 else 2
        if (route.points.size < required) issue(issues, ValidationCode.TOO_FEW_POINTS, "路线点位不足")
        if (route.points.size > 2048) issue(issues, ValidationCode.TOO_MANY_POINTS, "路线点位超过 2048 个")
        route.points.forEachIndexed { index, point ->
            val coordinate = point.coordinate
            if (coordinate == null) issue(issues, ValidationCode.MISSING_COORDINATE, "点位坐标待配置", listOf(index))
            else if (!Geometry.validCoordinate(coordinate)) issue(issues, ValidationCode.INVALID_COORDINATE, "经纬度无效", listOf(index))
        }
        // Each group of points sharing an id yields one issue listing all of their indices.
        route.points.withIndex().groupBy { it.value.id }
            .values.filter { it.size > 1 }
            .forEach { duplicates ->
                issue(issues, ValidationCode.DUPLICATE_ID, "点位 ID 重复", duplicates.map { it.index })
            }
        if (issues.isNotEmpty()) return ValidationResult(issues)

        val coordinates = route.points.map { it.coordinate!! }
        if (coordinates.any { abs(it.latitude) >= 85.0 }) {
            issue(issues, ValidationCode.UNSUPPORTED_POLAR_REGION, "暂不支持极地区域")
        }
        // A longitude range over 180 degrees is treated as a route crossing the dateline.
        if (coordinates.maxOf { it.longitude } - coordinates.minOf { it.longitude } > 180.0) {
            issue(issues, ValidationCode.CROSS_DATELINE, "暂不支持跨日期变更线路线")
        }
        if (issues.isNotEmpty()) return ValidationResult(issues)

        val local = Geometry.project(coordinates)
        // Span is the diagonal of the projected bounding box, so a 6 km by 8 km box gives exactly
        // 10 km and still passes.
        val span = hypot(local.maxOf { it.x } - local.minOf { it.x }, local.maxOf { it.y } - local.minOf { it.y })
        if (span > 10_000.0) {
            issue(issues, ValidationCode.OUTSIDE_CAMPUS_SCALE, "路线超出 10 公里校区范围")
            return ValidationResult(issues)
        }

        // Each pair of points is compared once, so 2048 points means about two million distance
        // checks.
        for (i in local.indices) for (j in i + 1 until local.size) {
            if (local[i].distanceTo(local[j]) <= 0.1) {
                issue(issues, ValidationCode.DUPLICATE_POINT, "点位重复或过近", listOf(i, j))
            }
        }

        // Edge i runs from point i to point i + 1, wrapping to point 0 for the closing edge of a
        // closed route.
        val edgeCount = if (route.closed) local.size else local.size - 1
        for (i in 0 until edgeCount) {
            for (j in i + 1 until edgeCount) {
                val a = local[i]
                val b = local[(i + 1) % local.size]
                val c = local[j]
                val d = local[(j + 1) % local.size]
                // Edges sharing a point count as adjacent: consecutive ones, and in a closed ring
                // the first and the closing edge, which meet at point 0. Since they always touch,
                // they are checked for overlap instead of intersection.
                val adjacent = j == i + 1 || (route.closed && i == 0 && j == edgeCount - 1)
                if (!adjacent) {
                    if (segmentsIntersect(a, b, c, d)) {
                        issue(issues, ValidationCode.SELF_INTERSECTION, "非相邻线段交叉、接触或重叠", edges = listOf(i, j))
                    }
                } else {
                    // For consecutive edges the shared point is b, with a and d outside it; for
                    // the wrap pair it is a, with b and c outside it.
                    val shared = if (j == i + 1) b else a
                    val outerA = if (j == i + 1) a else b
                    val outerB = if (j == i + 1) d else c
                    // A positive dot product means both outer points lie in the same direction
                    // from the shared point. If one also lies on the other edge, the path doubles
                    // back. For example, a = (0,0), b = (10,0), d = (5,0) gives dot 50.
                    val dot = (outerA.x - shared.x) * (outerB.x - shared.x) +
                        (outerA.y - shared.y) * (outerB.y - shared.y)
                    if (dot > 0.0 && (onSegment(outerA, shared, outerB) || onSegment(outerB, shared, outerA))) {
                        issue(issues, ValidationCode.ADJACENT_OVERLAP, "相邻线段只能在共同端点连接", edges = listOf(i, j))
                    }
                }
            }
        }

        if (route.closed) {
            // The shoelace sum gives twice the signed area of the ring; near zero means the points
            // are collinear or collapsed.
            val doubledArea = local.indices.sumOf {
                local[it].x * local[(it + 1) % local.size].y - local[(it + 1) % local.size].x * local[it].y
            }
            if (abs(doubledArea) <= 0.1 * 0.1) {
                issue(issues, ValidationCode.DEGENERATE_RING, "闭环退化或所有点共线")
            }
        }
        return ValidationResult(issues)
    }

    // Lines closer than this (in metres) count as touching.
    private const val TOLERANCE = 1e-6

    /** True when the two segments cross, touch or overlap. */
    private fun segmentsIntersect(a: LocalPoint, b: LocalPoint, c: LocalPoint, d: LocalPoint): Boolean {
        val abC = side(a, b, c)
        val abD = side(a, b, d)
        val cdA = side(c, d, a)
        val cdB = side(c, d, b)
        // Strictly opposite signs against both lines mean a proper crossing.
        if (abC * abD < 0 && cdA * cdB < 0) return true
        // Otherwise, an endpoint lying on the other segment covers touching and collinear overlap.
        return onSegment(a, c, d) || onSegment(b, c, d) || onSegment(c, a, b) || onSegment(d, a, b)
    }

    /** True when [p] lies on the segment from [from] to [to]. */
    private fun onSegment(p: LocalPoint, from: LocalPoint, to: LocalPoint): Boolean =
        side(from, to, p) == 0 &&
            p.x in minOf(from.x, to.x) - TOLERANCE..maxOf(from.x, to.x) + TOLERANCE &&
            p.y in minOf(from.y, to.y) - TOLERANCE..maxOf(from.y, to.y) + TOLERANCE

    // -1 right of the line from p to q, 1 left of it, 0 on it.
    private fun side(p: LocalPoint, q: LocalPoint, r: LocalPoint): Int {
        val cross = (q.x - p.x) * (r.y - p.y) - (q.y - p.y) * (r.x - p.x)
        val length = p.distanceTo(q)
        // The cross product divided by the length is r's distance from the line, so r counts as on
        // it within TOLERANCE metres. The length is floored so a zero-length line still gets a
        // nonzero bound.
        return if (abs(cross) <= TOLERANCE * length.coerceAtLeast(TOLERANCE)) 0 else if (cross > 0) 1 else -1
    }

    private fun issue(
        issues: MutableList<ValidationIssue>,
        code: ValidationCode,
        message: String,
        points: List<Int> = emptyList(),
        edges: List<Int> = emptyList(),
    ) {
        // Issues are appended in check order; points and edges stay empty for route-wide issues.
        issues += ValidationIssue(code, message, points, edges)
    }
}
