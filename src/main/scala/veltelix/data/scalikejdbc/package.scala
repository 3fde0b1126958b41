/*
 * Implicitly wraps a WrappedResultSet so a column reads as r[T](name) or r[T](index), and as an
 * Option through opt, all via TypeBinder.
 */
package veltelix.data

import _root_.scalikejdbc._

package object scalikejdbc {

  implicit def WrappedResultSetEx(r: WrappedResultSet): WrappedResultSetEx = new WrappedResultSetEx(r)

  class WrappedResultSetEx(r: WrappedResultSet) {
    def apply[T: TypeBinder](name: String): T = r.get[T](name)
    def apply[T: TypeBinder](index: Int): T = r.get[T](index)
    /**
     * Reads SQL NULL as None.
     */
    def opt[T: TypeBinder](name: String): Option[T] = r.get[Option[T]](name)
    def opt[T: TypeBinder](index: Int): Option[T] = r.get[Option[T]](index)
  }
}
