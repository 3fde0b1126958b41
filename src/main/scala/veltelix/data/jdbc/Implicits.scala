/*
 * Adds toJodaTime, turning a JDBC timestamp into Joda DateTime via epoch milliseconds.
 */
package veltelix.data.jdbc

import org.joda.time.DateTime

object Implicits {

  implicit class JTimestampConverters(value: => java.sql.Timestamp) {
    def toJodaTime = new DateTime(value getTime)
  }
}
