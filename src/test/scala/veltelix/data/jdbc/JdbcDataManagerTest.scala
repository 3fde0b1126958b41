/*
 * Tests JdbcDataManager built from a URL, a config file, a pool or another manager, along with its
 * open, close and transaction state. Each test uses its own named in-memory H2 database, so a
 * table made in one test does not clash with another.
 */
package veltelix.data.jdbc

import org.h2.jdbcx.JdbcConnectionPool
import org.junit.Assert._
import org.junit.Test

class JdbcDataManagerTest {

  /**
   * H2 upper-cases the unquoted alias c, so the map key is C, and the count comes back as a Long,
   * hence the 1L and 0L checks.
   */
  private def count(manager: JdbcDataManager) = manager.session.firstRow("select count(*) c from t", Nil)("C")

  private def openWithTable(url: String) = {
    val manager = new JdbcDataManager(url)
    manager.open()
    manager.session.execute("create table t(id int)", Nil)
    manager
  }

  @Test def sessionFromUrl(): Unit = {
    val manager = openWithTable("jdbc:h2:mem:url")
    assertTrue(manager.isOpen)
    manager.session.execute("insert into t values (?)", Seq(1))
    assertEquals(1L, count(manager))
    manager.close()
    assertFalse(manager.isOpen)
  }

  /**
   * The constructor alone throws, before open is ever called.
   */
  @Test(expected = classOf[IllegalArgumentException]) def blankUrlIsRefused(): Unit = new JdbcDataManager(" ")

  @Test def sessionFromConfigFile(): Unit = {
    def urlOf(manager: JdbcDataManager) = {
      manager.open()
      try manager.session.connection.getMetaData.getURL finally manager.close()
    }
    // A blank key gives the config's default URL, while other.url gives that entry's URL.
    assertEquals("jdbc:h2:mem:config", urlOf(new JdbcDataManager("test.conf", " ")))
    assertEquals("jdbc:h2:mem:other", urlOf(new JdbcDataManager("test.conf", "other.url")))
  }

  @Test def sessionFromPoolGoesBackOnClose(): Unit = {
    val pool = JdbcConnectionPool.create("jdbc:h2:mem:pool", "", "")
    val manager = new JdbcPoolDataManager(pool)
    manager.open()
    // open takes one pooled connection and close hands it back, so the active count goes from 1 to
    // 0.
    assertEquals(1, pool.getActiveConnections)
    manager.close()
    assertEquals(0, pool.getActiveConnections)
    pool.dispose()
  }

  @Test def sharedSessionSeesUncommittedRows(): Unit = {
    val other = openWithTable("jdbc:h2:mem:shared")
    other.begin()
    other.session.execute("insert into t values (?)", Seq(1))
    // Built from other, the manager shares its connection, and open leaves it alone since it is
    // already open, so the uncommitted row is visible and other's rollback removes it.
    val manager = new JdbcDataManager(other)
    manager.open()
    assertTrue(manager.isInTransaction)
    assertEquals(1L, count(manager))
    other.rollback()
    assertEquals(0L, count(manager))
    other.close()
  }

  @Test def transactions(): Unit = {
    val manager = openWithTable("jdbc:h2:mem:tx")
    manager.begin()
    assertTrue(manager.isInTransaction)
    manager.session.execute("insert into t values (?)", Seq(1))
    manager.rollback()
    assertFalse(manager.isInTransaction)
    assertEquals(0L, count(manager))
    manager.begin()
    manager.session.execute("insert into t values (?)", Seq(2))
    manager.commit()
    assertFalse(manager.isInTransaction)
    assertEquals(1L, count(manager))
    manager.close()
  }
}
