// Stand-in for the host editor's API.
package andel.text

/** The text of a document. */
class Text(internal val string: String) {
  fun view(): TextView = TextView(string)
}

/** A read-only view of a [Text]. */
class TextView(internal val string: String)

/** The characters of the viewed text. */
fun TextView.charSequence(): CharSequence = string
