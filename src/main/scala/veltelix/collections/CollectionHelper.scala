package veltelix.collections

object CollectionHelper {

  /**
   * True for a null or empty Seq or Map.
   */
  def isEmpty(c: Iterable[_]): Boolean = c == null || c.isEmpty
}
