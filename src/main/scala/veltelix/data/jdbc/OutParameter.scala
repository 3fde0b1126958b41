/*
 * Parameter described only by its JDBC SQL type code; base of InParameter.
 */
package veltelix.data.jdbc

trait OutParameter {
  def sqlType: Int
}
