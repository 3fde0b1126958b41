/*
 * Tests Sql on an in-memory H2 table of five items, n1 to n5, whose qty alternates 1 and 0
 * starting with 1. It covers parameter binding with typed nulls and refused OUT parameters, paged
 * and first-row reads, table selects with column lists and criteria, and stored procedure calls
 * through an H2 alias to a Scala method. setUp fills the table before each test, and tearDown
 * closes the only connection, which lets H2 discard the database.
 */
package veltelix.data.jdbc

import java.sql.{Connection, ResultSet, ResultSetMetaData, SQLException, Types}

import org.junit.Assert._
import org.junit.{After, Before, Test}

object SqlTest {
  /** Called by H2 through CREATE ALIAS RECORD. */
  def record(connection: Connection, name: String, qty: Int): Int = {
    Sql(connection).execute("insert into item(name, qty) values (?, ?)", Seq(name, qty))
    qty
  }
}

class SqlTest {

  private val manager = new JdbcDataManager("jdbc:h2:mem:sql")
  private def sql = manager.session

  @Before def setUp(): Unit = {
    manager.open()
    sql.execute("create table item(id int auto_increment primary key, name varchar(10), qty int)", Nil)
    for (i <- 1 to 5) sql.execute("insert into item(name, qty) values (?, ?)", Seq("n" + i, i % 2))
  }

  @After def tearDown(): Unit = manager.close()

  private def names(rows: Seq[Map[String, Any]]) = rows.map(_("NAME"))

  @Test def statementsWithParameters(): Unit = {
    // Row 6 gets two nulls: one bound through a typed IN parameter and one as a raw null.
    sql.execute("insert into item(name, qty) values (?, ?)", Seq(sql.newIn(Types.VARCHAR, null), null))
    assertEquals(Map("NAME" -> null, "QTY" -> null), sql.firstRow("select name, qty from item where id = ?", Seq(6)))
    try {
      // An OUT parameter on a plain statement is refused with this message.
      sql.execute("select * from item where id = ?", Seq(sql.newOut(Types.INTEGER, null)))
      fail()
    } catch {
      case e: SQLException => assertEquals("Cannot register out parameter.", e.getMessage)
    }
  }

  @Test def readingRows(): Unit = {
    val select = "select name from item order by id"
    // The two numbers act as a 1-based start row and a row count: 2, 2 gives n2 and n3, 0, 0 gives
    // all five, and a start of 7 past the last row gives an empty list.
    assertEquals(Seq("n2", "n3"), names(sql.rows(select, Nil, 2, 2)))
    assertEquals(5, sql.rows(select, Nil, 0, 0).size)
    assertEquals(Nil, sql.rows(select, Nil, 7, 0))
    assertEquals(Map("NAME" -> "n1"), sql.firstRow(select, Nil))
    assertEquals(Map.empty, sql.firstRow("select name from item where qty = ?", Seq(9)))

    var columns = 0
    val statement = sql.connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
    // toSeq pages a result set the caller supplies, here a scrollable one, and hands its metadata
    // to the callback, which may be null.
    val scrolled = sql.toSeq(statement.executeQuery(select), 2, 2, (m: ResultSetMetaData) => columns = m.getColumnCount)
    assertEquals(Seq("n2", "n3"), names(scrolled))
    assertEquals(1, columns)
    assertEquals(Nil, sql.toSeq(statement.executeQuery(select), 7, 0, null))
  }

  @Test def selectsByTable(): Unit = {
    def select(each: (ResultSet => Any) => Unit) = {
      val read = scala.collection.mutable.ListBuffer[Seq[Any]]()
      each(r => read += (1 to r.getMetaData.getColumnCount).map(r.getObject))
      read
    }
    // Both criteria must hold: qty 1 matches n1, n3 and n5, but only id 3 is named n3.
    assertEquals(Seq(Seq(3, "n3")), select(sql.eachRow("item", Seq("id", "name"), Map("qty" -> 1, "name" -> "n3"), _)))
    // A column-to-label map still returns the value n2 under its label.
    assertEquals(Seq(Seq("n2")), select(sql.eachRow("item", Map("name" -> "label"), Map("id" -> 2), _)))
    // An empty column list selects every column.
    assertEquals(Seq(1, "n1", 1), select(sql.eachRow("item", Seq.empty[String], Map("id" -> 1), _)).head)
    // Null criteria select all five rows.
    assertEquals(5, select(sql.eachRow("item", Map.empty[String, String], null, _)).size)
  }

  @Test def storedProcedures(): Unit = {
    sql.execute("create alias record for 'veltelix.data.jdbc.SqlTest.record'", Nil)
    // A plain value binds as an IN parameter next to newIn ones.
    sql.call("{call record(?, ?)}", Seq(sql.newIn(Types.VARCHAR, "p1"), 7))
    sql.call("{? = call record(?, ?)}", Seq(sql.newOut(Types.INTEGER, null), sql.newIn(Types.VARCHAR, "p2"), 8))
    val statement = sql.connection.prepareCall("{? = call record(?, ?)}")
    // setParameters binds onto a statement the caller made, and the IN/OUT slot at position 1 lets
    // the returned 9 be read.
    sql.setParameters(statement, Seq(sql.newInOut(Types.INTEGER, 0), sql.newIn(Types.VARCHAR, "p3"), 9))
    statement.execute()
    assertEquals(9, statement.getInt(1))
    assertEquals(Seq(Map("NAME" -> "p1", "QTY" -> 7), Map("NAME" -> "p2", "QTY" -> 8), Map("NAME" -> "p3", "QTY" -> 9)),
      sql.rows("select name, qty from item where id > ? order by id", Seq(5), 0, 0))
  }
}
