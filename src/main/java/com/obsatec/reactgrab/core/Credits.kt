package com.obsatec.reactgrab.core

val CREDIT_COLUMNS = listOf(
    "date", "source_url", "platform",
    "creator_handle", "title", "filename",
)

/** Prefixes an apostrophe when the value starts with "=", "+", "-", "@", tab or CR,
 *  so a spreadsheet never reads it as a formula. **/
fun safeCell(s: String): String =
    if (s.isNotEmpty() && s[0] in "=+-@\t\r") "'$s" else s

/**
 * Each row ends with CRLF; safeCell runs before quoting, so a leading "=" stays inside the quotes.
 */
fun csvLine(fields: List<String>): String =
    fields.joinToString(",") {
        val cell = safeCell(it)
        // A cell holding a comma, quote or line break gets quoted with inner quotes doubled: a"b
        // becomes "a""b".
        if (cell.any { c -> c in ",\"\r\n" }) "\"" + cell.replace("\"", "\"\"") + "\""
        else cell
    } + "\r\n"
