/*
 * Names the Slick JDBC column type for mapping ZonedDateTime values.
 */
package veltelix.data.slick

import java.time.ZonedDateTime

import slick.ast.BaseTypedType
import slick.jdbc.JdbcType

package object jdbc {
  type ZonedDateTimeMapper = JdbcType[ZonedDateTime] with BaseTypedType[ZonedDateTime]
}
