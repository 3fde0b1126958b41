/*
 * Rejects a null, empty or blank string, naming the argument in the exception.
 */
package veltelix.util

object Assert {

  def hasText(value: String, name: String): Unit = {
    if (!StringHelper.hasText(value)) throw new IllegalArgumentException(name + " must have text")
  }
}
