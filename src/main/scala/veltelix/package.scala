package object veltelix {

  /**
   * Runs a block with the resource and closes it afterwards, also when the block throws.
   */
  implicit class AutoCloseableUsing[R <: AutoCloseable](resource: R) {
    def using[T](block: R => T): T = try block(resource) finally resource.close()
  }
}
