/*
 * Renders one template through LiquidParser.render, covering dotted paths, quoted literals,
 * chained filters with arguments, missing values, an unknown filter and unclosed tags that stay as
 * plain text.
 */
package io.fenteno.common

import org.junit.Assert.assertEquals
import org.junit.Test

class LiquidParserTest {
    @Test
    fun rendersVariablesPathsLiteralsAndFilterChains() {
        val context = mapOf(
            "user" to mapOf("name" to "ada", "address" to mapOf("city" to "Paris")),
            "price" to 10,
            "tax" to 2.5
        )
        // Worked values: 10 plus 2.5 is 12.5, times 2 gives 25; truncate 8 keeps 5 letters plus
        // "...", and the pipe inside the quoted literal does not split it into filters.
        val template = "Hi {{ user.name | capitalize | append: \"!\" }} from {{ user.address.city | upcase }}: " +
            "{{ price | plus: tax | times: 2 }}, {{ \"Hello|world\" | truncate: 8 }}, {{ 0 | date: \"HH:mm\" }}, " +
            "{{ user.nick | default: \"none\" }}{{ user.nick | nosuchfilter }}, {% if x %} {{ open"
        assertEquals(
            "Hi Ada! from PARIS: 25, Hello..., 00:00, none, {% if x %} {{ open",
            LiquidParser.render(template, context)
        )
    }
}
