/*
 * Marker combining InParameter's value with inherited sqlType; adds no members.
 */
package veltelix.data.jdbc

trait InOutParameter extends InParameter {
}
