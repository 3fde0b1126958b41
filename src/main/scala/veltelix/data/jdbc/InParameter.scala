/*
 * Parameter carrying a value plus SQL type; InParameterImpl is its case-class form.
 */
package veltelix.data.jdbc

trait InParameter extends OutParameter {
  def value:Any
}

object InParameter {
  def apply() {}

  case class InParameterImpl(value: Any, sqlType: Int) extends InParameter
}
