@file:JvmName("TextUtils")

package app.geo

import java.util.Locale

/**
 * Splits the receiver using the specified [delimiters].
 * Blank fields are dropped.
 *
 * @param delimiters delimiters to use.
 * @return text split to fields
 */
fun CharSequence.splitNonBlank(vararg delimiters: String): List<String> {
  // Fields are not trimmed. "a, ,b" split on "," gives ["a", "b"], but "a, b" gives ["a", " b"].
  return split(*delimiters).filter { it.isNotBlank() }
}

/**
 * Constructing text by joining capitalized first character to remaining
 * ones where text is splitted using separators.
 *
 * f("welcome to esri", " ") > "Welcome To Esri"
 */
fun String.capitalizeSegments(sep: String): String {
  val tokens = split(sep)
  // Case mapping follows the device locale, so results can differ between locales.
  val locale = Locale.getDefault()
  val buff = StringBuilder()
  for((ix, tok) in tokens.withIndex()) {
    val tokIx = tok.length
    if(ix > 0) buff.append(sep)
    buff.append(tok.take(1).uppercase(locale))
    if(tokIx > 1) {
      // The rest of each token is lowercased, e.g. "hELLO" becomes "Hello".
      buff.append(tok.substring(1, tokIx).lowercase(locale))
    }
  }
  return buff.toString()
}

/**
 * Only the first character of each word is uppercased, and runs of spaces collapse to one: "  a
 * bC" gives "A BC".
 */
fun CharSequence.capitalizeWords(): String {
  val words = splitNonBlank(" ")
  val res = StringBuilder()
  for(word in words.withIndex()) {
    var ss = word.value
    if(ss.isNotEmpty()) {
      ss =
        if(ss.isNotEmpty()) {
          "${ss[0].uppercaseChar()}${ss.substring(1)}"
        } else {
          ss
        }
      if(word.index > 0) res.append(" ")
      res.append(ss)
    } else {
      continue
    }
  }
  return res.toString()
}

/**
 * An n of zero or less gives an empty string. sep goes only between copies:
 * "?".repeatWithSeparator(3) gives "?,?,?".
 */
fun String.repeatWithSeparator(n: Int, sep: String = ","): String {
  val sb = StringBuilder()
  for(ix in 0 until n) {
    sb.append(this)
    if(ix < (n - 1)) {
      sb.append(sep)
    }
  }
  return sb.toString()
}
