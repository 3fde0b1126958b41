package veltelix.data

/**
 * Holds a session S; subclasses open, close and run transactions on it through the Core members.
 */
abstract class SessionDataManager[S, D <: SessionDataManager[S, D]] {

  private var _session: S = _

  def session: S = _session

  protected def session_=(session: S): Unit = _session = session

  /**
   * Works on the other manager's session: the same connection and the same transaction.
   */
  protected def initialize(other: D): Unit = session = other.session

  protected def isOpenCore: Boolean

  protected def openCore(): Unit

  protected def closeCore(): Unit

  protected def beginCore(): Unit

  protected def commitCore(): Unit

  protected def rollbackCore(): Unit

  protected def isInTransactionCore: Boolean

  def isOpen: Boolean = isOpenCore

  /**
   * Opens only when not open yet, so a manager built from another keeps that session.
   */
  def open(): Unit = if (!isOpen) openCore()

  def close(): Unit = closeCore()

  def begin(): Unit = beginCore()

  def commit(): Unit = commitCore()

  def rollback(): Unit = rollbackCore()

  def isInTransaction: Boolean = isInTransactionCore
}
