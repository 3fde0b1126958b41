/*
 * Checks three conversions against H2 in-memory databases: a JDBC Timestamp to Joda time keeping
 * its milliseconds, reading columns by label, by index and as Option through a scalikejdbc
 * WrappedResultSet, and a ZonedDateTime round trip through Slick's H2 column mapper.
 */
package veltelix.data

import java.sql.{DriverManager, Timestamp}
import java.time.ZonedDateTime

import _root_.scalikejdbc.{ResultSetCursor, WrappedResultSet}
import org.junit.Assert._
import org.junit.Test
import _root_.slick.jdbc.H2Profile
import veltelix.data.jdbc.Implicits._
import veltelix.data.scalikejdbc._
import veltelix.data.slick.jdbc.ZonedDateTimeMapper

class ConversionsTest {

  @Test def timestampToJodaTime(): Unit = {
    val timestamp = new Timestamp(1234567890123L)
    assertEquals(timestamp.getTime, timestamp.toJodaTime.getMillis)
  }

  @Test def scalikejdbcReadsColumns(): Unit = {
    val connection = DriverManager.getConnection("jdbc:h2:mem:scalike")
    // The second column has no alias, so it is read by its 1-based index 2, and the null column
    // makes opt give None.
    val rs = connection.createStatement().executeQuery("select 7 as col, 'x', cast(null as int) as empty")
    rs.next()
    val r = WrappedResultSet(rs, new ResultSetCursor(0), 0)
    assertEquals(7, r[Int]("col"))
    assertEquals("x", r[String](2))
    assertEquals(None, r.opt[Int]("empty"))
    assertEquals(Some(7), r.opt[Int](1))
    connection.close()
  }

  @Test def slickZonedDateTimeMapper(): Unit = {
    val mapper: ZonedDateTimeMapper = H2Profile.columnTypes.zonedDateType
    val connection = DriverManager.getConnection("jdbc:h2:mem:slick")
    // The column type is taken from the mapper, so the table stores what setValue writes.
    connection.createStatement().execute("create table t(v " + mapper.sqlTypeName(None) + ")")
    val value = ZonedDateTime.parse("2026-12-14T10:15:30+01:00[Europe/Paris]")
    val insert = connection.prepareStatement("insert into t values (?)")
    mapper.setValue(value, insert, 1)
    insert.execute()
    val rs = connection.createStatement().executeQuery("select v from t")
    rs.next()
    // isEqual compares instants, so this holds even if the zone read back differs.
    assertTrue(value.isEqual(mapper.getValue(rs, 1)))
    connection.close()
  }
}
