package io.fenteno.common

import java.net.URLDecoder
import java.net.URLEncoder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.floor

/**
 * A simple Liquid template parser that supports common Liquid syntax.
 *
 * Supported features:
 * - Variable interpolation: `{{ user.name }}`
 * - Dot notation for nested properties: `{{ user.address.city }}`
 * - Pipe filters: `{{ product.price | plus: 5 }}`
 * - Chained filters: `{{ text | upcase | truncate: 20 }}`
 * - Quoted string filter arguments containing `:`: `{{ date | date: "HH:mm" }}`
 * - Variables as filter arguments: `{{ a | plus: b }}`
 *
 * Unsupported (Liquid) tags like `{% if %}`, `{% for %}` are not interpolated
 * and are left untouched in the output.
 *
 * This is a minimal parser with no external dependencies.
 */
object LiquidParser {

    private const val TAG_START = "{{"
    private const val TAG_END = "}}"
    private const val FILTER_SEPARATOR = '|'
    private const val FILTER_ARG_SEPARATOR = ':'

    private const val TAG_START_LENGTH = 2
    private const val TAG_END_LENGTH = 2

    /**
     * Renders a Liquid template against the provided context.
     *
     * @param template The source template.
     * @param context A nested map of values exposed to the template.
     * @return The rendered string.
     */
    fun render(template: String, context: Map<String, Any?>): String {
        val result = StringBuilder()
        var index = 0

        while (index < template.length) {
            val start = template.indexOf(TAG_START, index)
            if (start == -1) {
                // No more placeholders, append the rest of the template
                result.append(template.substring(index))
                break
            }

            // Append plain text up to the placeholder
            result.append(template.substring(index, start))

            // The search starts past the opener, so end is never before start + 2 and the
            // substring range stays valid. The first "}}" closes the tag even when it sits inside
            // a quoted literal.
            val end = template.indexOf(TAG_END, start + TAG_START_LENGTH)
            if (end == -1) {
                // Unclosed placeholder, append the rest as-is
                result.append(template.substring(start))
                break
            }

            val expression = template.substring(start + TAG_START_LENGTH, end).trim()
            result.append(evaluateExpression(expression, context))

            // Scanning resumes after the closing "}}" and rendered values are only appended, never
            // rescanned, so a value that itself contains "{{ }}" is emitted literally.
            index = end + TAG_END_LENGTH
        }

        return result.toString()
    }

    /**
     * Evaluates a single `{{ ... }}` expression, including optional filter chain.
     */
    private fun evaluateExpression(expression: String, context: Map<String, Any?>): String {
        val segments = splitByFilterSeparator(expression)
        if (segments.isEmpty()) return ""

        // An unresolved variable stays null through the chain. Known filters treat it as "", so
        // `default` can replace it, while unknown filters pass null on. The final result maps null
        // to "".
        var currentValue: String? = evaluateValue(segments[0].trim(), context)

        for (i in 1 until segments.size) {
            val filterExpression = segments[i].trim()
            currentValue = applyFilter(filterExpression, currentValue, context)
        }

        return currentValue ?: ""
    }

    /**
     * Splits an expression on the `|` filter separator, ignoring separators that
     * appear inside string literals or quoted filter arguments.
     */
    private fun splitByFilterSeparator(expression: String): List<String> {
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        var escaped = false

        for (char in expression) {
            when {
                // Escaped characters keep their backslash so that the literal and argument parsers
                // later see the same escape. A backslash escapes the next character inside or
                // outside quotes.
                escaped -> {
                    current.append(char)
                    escaped = false
                }
                char == '\\' -> {
                    current.append(char)
                    escaped = true
                }
                char == '"' -> {
                    current.append(char)
                    inQuotes = !inQuotes
                }
                char == FILTER_SEPARATOR && !inQuotes -> {
                    parts.add(current.toString())
                    current.setLength(0)
                }
                else -> current.append(char)
            }
        }

        // The last part is always added, so the list is never empty. A trailing "|" or a "||"
        // yields an empty filter name, which executeFilter treats as unknown, leaving the value
        // unchanged.
        parts.add(current.toString())
        return parts
    }

    /**
     * Resolves the raw string value behind an expression token: a quoted string
     * literal, a numeric literal, or a (possibly nested) variable path.
     *
     * Returns `null` when a variable cannot be resolved.
     */
    private fun evaluateValue(token: String, context: Map<String, Any?>): String? {
        val trimmed = token.trim()
        if (trimmed.startsWith("\"")) {
            return parseStringLiteral(trimmed)
        }
        if (trimmed.isEmpty()) return null
        // Numbers are checked before path lookup so "1.5" is not split into keys "1" and "5". They
        // are kept verbatim, so "05" stays "05". Tokens that parse as doubles, such as "NaN" or
        // "Infinity", are returned as text and not looked up.
        if (trimmed.toIntOrNull() != null || trimmed.toDoubleOrNull() != null) {
            return trimmed
        }
        val resolved = resolvePath(context, trimmed)
        // Non-string values render through toString, so an Int 3 gives "3".
        return resolved?.toString()
    }

    /**
     * Parses a double-quoted string literal, unescaping `\"`, `\\`, `\n`, `\t`, `\r`.
     */
    private fun parseStringLiteral(value: String): String {
        val trimmed = value.trim()
        if (!trimmed.startsWith("\"")) return value

        val result = StringBuilder()
        // Index 1 skips the opening quote. The first unescaped closing quote ends the literal, and
        // anything after it is ignored. An unterminated literal keeps everything to the end, and
        // an unknown escape such as "\q" yields "q".
        var index = 1
        var escaped = false

        while (index < trimmed.length) {
            val char = trimmed[index]
            if (escaped) {
                result.append(
                    when (char) {
                        'n' -> '\n'
                        't' -> '\t'
                        'r' -> '\r'
                        '"' -> '"'
                        '\\' -> '\\'
                        else -> char
                    }
                )
                escaped = false
            } else {
                when (char) {
                    '\\' -> escaped = true
                    '"' -> return result.toString()
                    else -> result.append(char)
                }
            }
            index++
        }

        return result.toString()
    }

    /**
     * Resolves a dot-notation path (e.g. `user.address.city`) against the nested
     * context. Returns `null` if any segment is missing.
     */
    private fun resolvePath(context: Map<String, Any?>, path: String): Any? {
        var current: Any? = context
        // Empty segments are dropped, so "user..name" and ".user.name" resolve like "user.name".
        val keys = path.split('.').map { it.trim() }.filter { it.isNotEmpty() }

        for (key in keys) {
            // Only Map values can be descended; reaching a non-map before the last key yields
            // null.
            current = if (current is Map<*, *>) current[key] else return null
        }
        return current
    }

    /**
     * Applies a Liquid filter expression to the current value.
     *
     * A filter expression is either `name` or `name: args` where `args` is a
     * comma separated list of (possibly quoted) argument expressions.
     */
    private fun applyFilter(
        filterExpression: String,
        currentValue: String?,
        context: Map<String, Any?>
    ): String? {
        val colonIndex = indexOfColonOutsideString(filterExpression)

        val filterName: String
        val rawArgs: List<String>

        // A colon at index 0 is not a separator; the whole expression then becomes the filter name
        // and, being unknown, leaves the value unchanged.
        if (colonIndex > 0) {
            filterName = filterExpression.take(colonIndex).trim()
            val argPart = filterExpression.substring(colonIndex + 1).trim()
            rawArgs = parseFilterArguments(argPart, context)
        } else {
            filterName = filterExpression.trim()
            rawArgs = emptyList()
        }

        return executeFilter(filterName, currentValue, rawArgs)
    }

    /**
     * Finds the first `:` that is not inside a quoted string and not escaped.
     */
    private fun indexOfColonOutsideString(expression: String): Int {
        // Same quote and escape rules as splitByFilterSeparator, so in `date: "HH:mm"` only the
        // first colon splits the name from the arguments.
        var inQuotes = false
        var escaped = false
        var index = 0

        while (index < expression.length) {
            val char = expression[index]
            when {
                escaped -> escaped = false
                char == '\\' -> escaped = true
                char == '"' -> inQuotes = !inQuotes
                char == FILTER_ARG_SEPARATOR && !inQuotes -> return index
            }
            index++
        }
        return -1
    }

    /**
     * Parses a comma separated argument list, respecting quoted strings and
     * escaped sequences. Each argument is returned as the resolved string value
     * of that argument expression (string literal / number / variable).
     */
    private fun parseFilterArguments(
        argPart: String,
        context: Map<String, Any?>
    ): List<String> {
        val args = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        var escaped = false

        for (char in argPart) {
            when {
                escaped -> {
                    current.append(char)
                    escaped = false
                }
                char == '\\' -> {
                    current.append(char)
                    escaped = true
                }
                char == '"' -> {
                    current.append(char)
                    inQuotes = !inQuotes
                }
                char == ',' && !inQuotes -> {
                    args.add(resolveArgument(current.toString().trim(), context))
                    current.setLength(0)
                }
                else -> current.append(char)
            }
        }

        // A last argument is added only if characters follow the final comma: "5," gives one
        // argument, while "5, " adds an empty-string argument. Arguments are resolved here, before
        // the filter runs.
        if (current.isNotEmpty()) {
            args.add(resolveArgument(current.toString().trim(), context))
        }

        return args
    }

    /**
     * Resolves a filter argument token to its string value. Quoted strings are
     * unquoted, numbers are kept verbatim, and bare identifiers are resolved as
     * variables (falling back to an empty string if unresolvable).
     */
    private fun resolveArgument(arg: String, context: Map<String, Any?>): String {
        if (arg.startsWith("\"")) {
            return parseStringLiteral(arg)
        }
        if (arg.toIntOrNull() != null || arg.toDoubleOrNull() != null) {
            return arg
        }
        // Unlike evaluateValue, an unresolved or empty argument becomes "" rather than null, so
        // filters never receive null arguments.
        if (arg.isNotEmpty()) {
            resolvePath(context, arg)?.let { return it.toString() }
        }
        return ""
    }

    /**
     * Executes a named filter. Both the current value and all arguments are
     * plain strings; numeric filters parse the string representation.
     */
    private fun executeFilter(name: String, value: String?, args: List<String>): String? {
        // Null becomes "" for every known filter. `default` replaces only the empty string, so "0"
        // and "false" are kept.
        val str = value ?: ""

        // Filter names match case-insensitively; lowercase() uses the invariant locale.
        return when (name.lowercase()) {
            // String case filters
            "upcase" -> str.uppercase()
            "downcase" -> str.lowercase()
            "capitalize" -> capitalize(str)

            // String transformation filters
            "strip" -> str.trim()
            "lstrip" -> str.trimStart()
            "rstrip" -> str.trimEnd()
            "size" -> str.length.toString()
            "truncate" -> filterTruncate(str, args.getOrNull(0), args.getOrNull(1))
            "truncatewords" -> filterTruncateWords(str, args.getOrNull(0), args.getOrNull(1))
            "strip_html" -> stripHtml(str)
            "strip_newlines" -> str.replace("\n", "").replace("\r", "")
            "newline_to_br" -> str.replace("\r\n", "<br>").replace("\n", "<br>")
            "remove" -> str.replace(args.getOrNull(0) ?: "", "")
            "remove_first" -> str.replaceFirst(args.getOrNull(0) ?: "", "")
            "remove_last" -> removeLast(str, args.getOrNull(0) ?: "")
            "replace" -> str.replace(args.getOrNull(0) ?: "", args.getOrNull(1) ?: "")
            "replace_first" -> str.replaceFirst(
                args.getOrNull(0) ?: "",
                args.getOrNull(1) ?: ""
            )
            "replace_last" -> replaceLast(
                str,
                args.getOrNull(0) ?: "",
                args.getOrNull(1) ?: ""
            )
            "append" -> str + (args.getOrNull(0) ?: "")
            "prepend" -> (args.getOrNull(0) ?: "") + str
            "concat" -> str + args.joinToString("")
            "split" -> str

            // Encoding filters
            "escape" -> escapeHtml(str)
            "escape_once" -> escapeHtmlOnce(str)
            "url_encode" -> urlEncode(str)
            "url_decode" -> urlDecode(str)

            // Numeric filters (operate on the string representation)
            "plus" -> filterPlus(str, args.getOrNull(0))
            "minus" -> filterMinus(str, args.getOrNull(0))
            "times" -> filterTimes(str, args.getOrNull(0))
            "divided_by" -> filterDividedBy(str, args.getOrNull(0))
            "modulo" -> filterModulo(str, args.getOrNull(0))
            "ceil" -> filterCeil(str)
            "floor" -> filterFloor(str)
            "round" -> filterRound(str, args.getOrNull(0))
            "abs" -> filterAbs(str)
            "at_least" -> filterAtLeast(str, args.getOrNull(0))
            "at_most" -> filterAtMost(str, args.getOrNull(0))

            // Array filters (operate on the string representation)
            "slice" ->
                filterSlice(str, args.getOrNull(0), args.getOrNull(1))
            "first" -> str.firstOrNull()?.toString() ?: ""
            "last" -> str.lastOrNull()?.toString() ?: ""
            "uniq" -> str
            "where" -> str
            "map" -> str
            "compact" -> str
            "reverse" -> str.reversed()
            "sort" -> str
            "sort_natural" -> str
            "sum" -> str
            "join" -> str

            // Date filter
            "date" -> filterDate(str, args.getOrNull(0))

            // Fallback value for empty input
            "default" -> if (str.isEmpty()) args.getOrNull(0) ?: "" else str
            // Unknown filters keep the value as-is
            else -> value
        }
    }

    private fun capitalize(str: String): String {
        if (str.isEmpty()) return str
        if (str.length == 1) return str.uppercase()
        return str[0].uppercaseChar() + str.substring(1)
    }

    private fun escapeHtml(str: String): String {
        // "&" must be replaced first; otherwise the "&" that "&lt;" and the others introduce would
        // be escaped again into "&amp;lt;".
        return str
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    private fun escapeHtmlOnce(str: String): String {
        var result = str
        // Existing entities are decoded before re-escaping so they are not doubled: "&lt;b>"
        // becomes "&lt;b&gt;". "&amp;" is decoded first, so "&amp;lt;" also ends up as "&lt;".
        result = result.replace("&amp;", "&")
        result = result.replace("&lt;", "<")
        result = result.replace("&gt;", ">")
        result = result.replace("&quot;", "\"")
        result = result.replace("&#39;", "'")
        return escapeHtml(result)
    }

    private fun urlEncode(str: String): String {
        // URLEncoder uses form encoding: "a b&c" becomes "a+b%26c".
        return URLEncoder.encode(str, "UTF-8")
    }

    private fun urlDecode(str: String): String {
        return try {
            // "+" decodes to a space. Malformed escapes such as a lone "%" throw
            // IllegalArgumentException, and the input is returned unchanged.
            URLDecoder.decode(str, "UTF-8")
        } catch (e: Exception) {
            str
        }
    }

    private fun formatNumber(value: Double): String {
        // Whole values print without a fraction, so 7.0 gives "7", and values outside the Int
        // range go through Long, so 3.0E9 gives "3000000000". NaN and infinities fail the
        // whole-number test and print as "NaN" or "Infinity"; -0.0 prints as "0".
        return if (value % 1.0 == 0.0) {
            if (value > Int.MAX_VALUE || value < Int.MIN_VALUE) {
                value.toLong().toString()
            } else {
                value.toInt().toString()
            }
        } else {
            value.toString()
        }
    }

    private fun filterPlus(str: String, arg: String?): String {
        // Non-numeric input, or a missing or non-numeric argument, returns the input unchanged.
        // "10" plus "2.5" gives "12.5".
        val num = str.toDoubleOrNull() ?: return str
        val operand = arg?.toDoubleOrNull() ?: return str
        return formatNumber(num + operand)
    }

    private fun filterMinus(str: String, arg: String?): String {
        val num = str.toDoubleOrNull() ?: return str
        val operand = arg?.toDoubleOrNull() ?: return str
        return formatNumber(num - operand)
    }

    private fun filterTimes(str: String, arg: String?): String {
        val num = str.toDoubleOrNull() ?: return str
        val operand = arg?.toDoubleOrNull() ?: return str
        return formatNumber(num * operand)
    }

    private fun filterDividedBy(str: String, arg: String?): String {
        val num = str.toDoubleOrNull() ?: return str
        // Division is always floating point, so 7 divided_by 2 gives "3.5". A zero divisor returns
        // the input unchanged.
        val operand = arg?.toDoubleOrNull() ?: return str
        if (operand == 0.0) return str
        return formatNumber(num / operand)
    }

    private fun filterModulo(str: String, arg: String?): String {
        val num = str.toDoubleOrNull() ?: return str
        val operand = arg?.toDoubleOrNull() ?: return str
        // The result keeps the dividend's sign: -7 modulo 3 gives "-1".
        if (operand == 0.0) return str
        return formatNumber(num % operand)
    }

    private fun filterCeil(str: String): String {
        val num = str.toDoubleOrNull() ?: return str
        return formatNumber(ceil(num))
    }

    private fun filterFloor(str: String): String {
        val num = str.toDoubleOrNull() ?: return str
        return formatNumber(floor(num))
    }

    private fun filterRound(str: String, arg: String?): String {
        val num = str.toDoubleOrNull() ?: return str
        val precision = arg?.toIntOrNull() ?: 0
        if (precision <= 0) {
            // kotlin.math.round rounds ties to the even integer, so 2.5 gives "2" and 3.5 gives
            // "4". A precision that is zero, negative or not an integer uses this whole-number
            // rounding.
            return formatNumber(kotlin.math.round(num))
        }
        // Scale, round, scale back: 3.14159 with precision 2 gives round(314.159) / 100 = 3.14.
        var factor = 1.0
        repeat(precision) { factor *= 10.0 }
        val rounded = kotlin.math.round(num * factor) / factor
        return formatNumber(rounded)
    }

    private fun filterAbs(str: String): String {
        val num = str.toDoubleOrNull() ?: return str
        return formatNumber(kotlin.math.abs(num))
    }

    private fun filterAtLeast(str: String, arg: String?): String {
        val num = str.toDoubleOrNull() ?: return str
        val minimum = arg?.toDoubleOrNull() ?: return str
        return formatNumber(maxOf(num, minimum))
    }

    private fun filterAtMost(str: String, arg: String?): String {
        val num = str.toDoubleOrNull() ?: return str
        val maximum = arg?.toDoubleOrNull() ?: return str
        return formatNumber(minOf(num, maximum))
    }

    private fun filterTruncate(str: String, lengthArg: String?, ellipsisArg: String?): String {
        val length = lengthArg?.toIntOrNull() ?: 50
        val ellipsis = ellipsisArg ?: "..."
        if (str.length <= length) return str
        // The ellipsis counts toward the limit: "Hello world" with 8 gives "Hello..." (5 + 3).
        // When the ellipsis is longer than the limit, or the limit is negative, only the ellipsis
        // is returned.
        val truncatedLength = maxOf(0, length - ellipsis.length)
        return str.take(truncatedLength) + ellipsis
    }

    private fun filterTruncateWords(
        str: String,
        wordsArg: String?,
        ellipsisArg: String?
    ): String {
        val words = maxOf(0, wordsArg?.toIntOrNull() ?: 15)
        val ellipsis = ellipsisArg ?: "..."
        // Words split on whitespace runs and are rejoined with single spaces, and leading
        // whitespace produces an empty first word that counts. "one two three" with 2 gives "one
        // two..."; a count of 0 gives just the ellipsis.
        val wordList = str.split(Regex("\\s+"))
        if (wordList.size <= words) return str
        return wordList.take(words).joinToString(" ") + ellipsis
    }

    private fun stripHtml(str: String): String {
        // Removes each "<" through the next ">"; a "<" with no later ">" is kept.
        return str.replace(Regex("<[^>]*>"), "")
    }

    private fun removeLast(str: String, substring: String): String {
        // An empty substring is found at the end, so the string comes back unchanged.
        val index = str.lastIndexOf(substring)
        return if (index >= 0) {
            str.substring(0, index) + str.substring(index + substring.length)
        } else {
            str
        }
    }

    private fun replaceLast(str: String, target: String, replacement: String): String {
        // An empty target matches at the end, so the replacement is appended: "ab" with "" and "x"
        // gives "abx".
        val index = str.lastIndexOf(target)
        return if (index >= 0) {
            str.substring(0, index) + replacement + str.substring(index + target.length)
        } else {
            str
        }
    }

    /**
     * Slices the string representation using a start index and an optional
     * length, mimicking Liquid's array slice.
     */
    private fun filterSlice(
        str: String,
        startArg: String?,
        lengthArg: String?
    ): String {
        var start = startArg?.toIntOrNull() ?: 0
        var length = lengthArg?.toIntOrNull()

        if (start < 0) {
            // A negative start counts from the end, clamped at 0: "hello" with -3 starts at index
            // 2.
            start = maxOf(0, str.length + start)
        }

        // Without a length only one character is returned: "hello" with 1 gives "e". With 1 and 10
        // the end clamps to give "ello".
        return if (length != null) {
            if (length < 0) length = 0
            val end = minOf(str.length.toLong(), start.toLong() + length).toInt()
            str.substring(start.coerceIn(0, str.length), end.coerceIn(0, str.length))
        } else {
            if (start >= str.length) "" else str[start].toString()
        }
    }

    /**
     * Formats a timestamp (milliseconds since epoch passed in as string) in UTC
     * using a [SimpleDateFormat] pattern. The input is returned unchanged when it
     * is not a timestamp or the pattern is invalid.
     */
    private fun filterDate(str: String, formatArg: String?): String {
        val format = formatArg ?: return str
        return try {
            // The input must be whole milliseconds since the epoch: 0 with "yyyy-MM-dd" gives
            // "1970-01-01". The clock is UTC, but month and day names follow the default locale.
            // An invalid pattern throws IllegalArgumentException, and the input is returned.
            val timestamp = str.toLongOrNull() ?: return str
            val date = Date(timestamp)
            val formatter: DateFormat =
                SimpleDateFormat(format, Locale.getDefault())
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            formatter.format(date)
        } catch (e: IllegalArgumentException) {
            str
        }
    }
}
