package hydraulic.kotlin.utils.text

/**
 * One line an item, each behind a bullet.
 */
fun bulletedList(items: List<String>): String = items.joinToString("\n") { "• $it" }

fun List<String>.joinToLines(): String = joinToString("\n")

/**
 * Splits a command line at whitespace. A single- or double-quoted part stays in one word, without its quotes.
 */
fun String.splitQuoted(): List<String> {
    val words = mutableListOf<String>()
    val word = StringBuilder()
    var inWord = false
    var quote: Char? = null
    for (c in this) {
        when {
            // Inside quotes, whitespace and the other kind of quote are kept, and the closing
            // quote is dropped.
            quote != null -> if (c == quote) quote = null else word.append(c)
            // Setting inWord here keeps an empty quoted part as a word: `a ''` gives "a" and "".
            c == '"' || c == '\'' -> { quote = c; inWord = true }
            c.isWhitespace() -> if (inWord) { words += word.toString(); word.clear(); inWord = false }
            else -> { word.append(c); inWord = true }
        }
    }
    // Saves the last word when the text has no trailing whitespace, and also the rest of an
    // unclosed quote.
    if (inWord) words += word.toString()
    return words
}

/**
 * Expands braces as a shell does: `app.{mac,windows}.icon` gives `app.mac.icon` and `app.windows.icon`, several
 * groups give every combination, and a pattern without braces gives itself.
 */
fun braceExpand(pattern: String): List<String> {
    val open = pattern.indexOf('{')
    if (open < 0) return listOf(pattern)
    val alternatives = mutableListOf<String>()
    var depth = 0
    var start = open + 1
    // Starting at the opening brace makes depth 1 inside the first group.
    for (i in open until pattern.length) {
        when (pattern[i]) {
            '{' -> depth++
            ',' -> if (depth == 1) { alternatives += pattern.substring(start, i); start = i + 1 }
            '}' -> if (--depth == 0) {
                alternatives += pattern.substring(start, i)
                // Nested groups and later groups are expanded by the recursion.
                return alternatives.flatMap { braceExpand(pattern.substring(0, open) + it + pattern.substring(i + 1)) }
            }
        }
    }
    // An unclosed brace stays as it is.
    return listOf(pattern)
}
