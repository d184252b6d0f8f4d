// Stand-in for the host editor's API.
package fleet.common.document

import andel.text.Text
import fleet.api.FileAddress

/** An open document: its text, the file it shows, its media type and its version. */
class DocumentEntity(
  val text: Text,
  internal val file: FileAddress?,
  internal val type: String?,
  internal val version: Long,
)

val DocumentEntity.locationFileAddress: FileAddress? get() = file
val DocumentEntity.mediaType: String? get() = type
val DocumentEntity.timestamp: Long get() = version
