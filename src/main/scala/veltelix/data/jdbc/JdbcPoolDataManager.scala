/*
 * Takes connections from any object with getConnection, skipping config and URL lookup entirely.
 */
package veltelix.data.jdbc

import java.sql.Connection

class JdbcPoolDataManager(connectionPool:{def getConnection():Connection}) extends JdbcDataManager {

  override protected def openCore() = session = Sql(connectionPool.getConnection)
}
