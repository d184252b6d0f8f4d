// Stand-in for the host editor's API.
package andel.operation

/** An edit: from the start of a text, keeps, deletes and inserts in turn; the rest stays. */
data class Operation(val ops: List<Op>) {
  sealed interface Op
  data class Retain(val length: Int) : Op
  data class Delete(val text: String) : Op
  data class Insert(val text: String) : Op

  /** The text that this edit makes of [text]. */
  fun applyTo(text: String): String {
    val result = StringBuilder()
    var at = 0
    for (op in ops) when (op) {
      is Retain -> result.append(text, at, (at + op.length).also { at = it })
      is Delete -> at += op.text.length
      is Insert -> result.append(op.text)
    }
    return result.append(text, at, text.length).toString()
  }

  companion object {
    fun empty(): Operation = Operation(emptyList())
  }
}
