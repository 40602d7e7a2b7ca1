/*
 * Strict RFC 8259 syntax check run before org.json parses, since org.json accepts comments,
 * unquoted names, single quotes and trailing text. Duplicate names are refused too, because org.json
 * would silently keep the last one.
 */
package cn.dravitro.route.data

internal object JsonSyntax {
    private const val MAX_DEPTH = 256

    fun validate(text: String) {
        val reader = Reader(text)
        reader.value(0)
        reader.space()
        if (reader.index != text.length) reader.fail()
    }

    private class Reader(val text: String) {
        var index = 0

        fun fail(): Nothing = throw IllegalArgumentException("JSON 格式无效（位置 $index）")

        fun space() {
            while (index < text.length && text[index] in " \t\n\r") index++
        }

        private fun expect(c: Char) {
            if (index >= text.length || text[index] != c) fail()
            index++
        }

        private fun peek(): Char = if (index < text.length) text[index] else fail()

        fun value(depth: Int) {
            if (depth > MAX_DEPTH) throw IllegalArgumentException("JSON 嵌套过深")
            space()
            when (peek()) {
                '{' -> {
                    index++
                    val names = HashSet<String>()
                    space()
                    if (peek() == '}') { index++; return }
                    while (true) {
                        space()
                        if (!names.add(string())) throw IllegalArgumentException("JSON 字段重复")
                        space()
                        expect(':')
                        value(depth + 1)
                        space()
                        if (peek() != ',') break
                        index++
                    }
                    expect('}')
                }
                '[' -> {
                    index++
                    space()
                    if (peek() == ']') { index++; return }
                    while (true) {
                        value(depth + 1)
                        space()
                        if (peek() != ',') break
                        index++
                    }
                    expect(']')
                }
                '"' -> string()
                't' -> literal("true")
                'f' -> literal("false")
                'n' -> literal("null")
                else -> number()
            }
        }

        private fun literal(word: String) {
            if (!text.startsWith(word, index)) fail()
            index += word.length
        }

        private fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                val c = peek()
                index++
                when {
                    c == '"' -> return out.toString()
                    c < ' ' -> fail()
                    c != '\\' -> out.append(c)
                    else -> {
                        val e = peek()
                        index++
                        when (e) {
                            '"', '\\', '/' -> out.append(e)
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                val hex = text.substring(index, minOf(index + 4, text.length))
                                if (hex.length != 4 || !hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) fail()
                                out.append(hex.toInt(16).toChar())
                                index += 4
                            }
                            else -> fail()
                        }
                    }
                }
            }
        }

        // -? (0 | [1-9][0-9]*) (. [0-9]+)? ([eE] [+-]? [0-9]+)?
        private fun number() {
            if (peek() == '-') index++
            if (peek() == '0') index++ else digits()
            if (index < text.length && text[index] == '.') { index++; digits() }
            if (index < text.length && text[index] in "eE") {
                index++
                if (peek() in "+-") index++
                digits()
            }
        }

        private fun digits() {
            if (peek() !in '0'..'9') fail()
            while (index < text.length && text[index] in '0'..'9') index++
        }
    }
}
