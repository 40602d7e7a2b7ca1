package cn.dravitro.route.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonSyntaxTest {
    @Test
    fun refusesWhatOrgJsonWouldStillRead() {
        JsonSyntax.validate(" {\"a\": [1, -0.5e+3, 0, true, false, null, \"\\u00e9\\n\"], \"b\": {\"a\": {}}} \n")
        // 200 levels of nesting are accepted, while 300 are refused further down.
        JsonSyntax.validate("[" .repeat(200) + "]".repeat(200))
        val refused = listOf(
            "", "{a:1}", "{'a':1}", "{\"a\":1} x", "{\"a\":1 /* c */}", "// c\n{}", "[1,]", "{\"a\":1,}",
            "[01]", "[+1]", "[.5]", "[1.]", "[1e]", "[0x10]", "[NaN]", "[tru]", "{\"a\"=1}", "{\"a\";1}",
            "[\"a\tb\"]", "[\"\\x\"]", "[\"\\u12\"]", "[\"open]", "[1 2]",
        )
        refused.forEach { text ->
            assertEquals(text, "JSON 格式无效", assertThrows(IllegalArgumentException::class.java) { JsonSyntax.validate(text) }.message!!.substringBefore('（'))
        }
        assertEquals("JSON 字段重复", assertThrows(IllegalArgumentException::class.java) { JsonSyntax.validate("{\"a\":1,\"\\u0061\":2}") }.message)
        assertEquals("JSON 嵌套过深", assertThrows(IllegalArgumentException::class.java) { JsonSyntax.validate("[".repeat(300) + "]".repeat(300)) }.message)
    }
}
