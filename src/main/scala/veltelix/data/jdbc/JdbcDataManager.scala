/*
 * Holds one JDBC connection wrapped in Sql, opened from a config file, a direct URL, or another
 * manager's state. The protected Core hooks fill in SessionDataManager's lifecycle: beginCore
 * turns auto-commit off, and commitCore or rollbackCore end the work and turn it back on. Because
 * of that, isInTransactionCore can treat "open with auto-commit off" as being inside a
 * transaction.
 */
package veltelix.data.jdbc

import java.sql.DriverManager
import com.typesafe.config._
import veltelix.data.SessionDataManager
import veltelix.util.StringHelper._
import veltelix.util.Assert

class JdbcDataManager extends SessionDataManager[Sql, JdbcDataManager] {

  private var configFile: String = _
  /**
   * Default key for the URL, replaced only when the constructor receives a non-blank path.
   */
  private var configPath: String = "jdbc.url"
  private var connectionUrl: String = _

  def this(configFile: String, configPath: String = null) = {
    this ()
    Assert.hasText(configFile, "configFile")
    this.configFile = configFile
    if (hasText(configPath)) this.configPath = configPath
  }

  def this(connectionUrl: String) = {
    this ()
    Assert.hasText(connectionUrl, "connectionUrl")
    this.connectionUrl = connectionUrl
  }

  def this(dataManager: JdbcDataManager) = {
    this ()
    initialize(dataManager)
  }

  protected def isOpenCore = session != null && !session.connection.isClosed

  protected def openCore() = {
    // A configured file takes precedence over a directly given connection URL
    if (hasText(configFile)) {
      val config = ConfigFactory.load(configFile)
      // Re-read on every open, so config changes apply at the next connection.
      connectionUrl = config.getString(configPath)
    }
    session = Sql(DriverManager.getConnection(connectionUrl))
  }

  protected def closeCore() = {
    session.close()
  }

  protected def rollbackCore() = {
    session.connection.rollback()
    session.connection.setAutoCommit(true)
  }

  protected def commitCore() = {
    session.connection.commit()
    // Restoring auto-commit is what makes isInTransactionCore report false afterwards.
    session.connection.setAutoCommit(true)
  }

  protected def beginCore() = {
    session.connection.setAutoCommit(false)
  }

  protected def isInTransactionCore = isOpenCore && !session.connection.getAutoCommit
}
