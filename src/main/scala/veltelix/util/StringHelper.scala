package veltelix.util

object StringHelper {

  val EMPTY = ""

  /**
   * False for null, empty or blank.
   */
  def hasText(s: String): Boolean = s != null && !s.trim.isEmpty

  def join(items: Seq[String], separator: String): String = items.mkString(separator)
}
