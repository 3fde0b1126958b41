/*
 * Wraps a JDBC connection to run parameterized queries, updates and stored-procedure calls, and
 * returns query rows as maps keyed by column label. Positional parameters are bound by
 * setParameterValue, which handles typed in, out and in/out parameter objects and plain values.
 * Query methods all end in eachRow: it moves to a 1-based offset through moveCursor, then hands at
 * most maxRows rows to a handler. prepareSql and prepareWhere build simple select statements with
 * "column = ?" conditions. Statements and result sets go through the using helper, while the
 * connection itself is closed only by close.
 */
package veltelix.data.jdbc

import java.sql._

import veltelix.collections.CollectionHelper._
import veltelix.util.StringHelper._
import veltelix._

object Sql {

  /**
   * The constructor is protected, so this factory is the way to build an instance from outside the
   * class hierarchy.
   */
  def apply(connection: Connection): Sql = new Sql(connection)

}

class Sql protected(val connection: Connection) extends AutoCloseable {

  def close(): Unit = connection.close()

  /** 预编译sql并设置参数 */
  def prepareStatement(sql: String, params: Seq[Any]): PreparedStatement = {
    val statement = connection.prepareStatement(sql)
    // With no params, binding is skipped. If binding fails, the statement is closed before the
    // error is rethrown, so the caller is never left holding a half-prepared statement.
    if (!isEmpty(params)) {
      try setParameters(statement, params) catch {
        case e: Throwable => statement.close(); throw e
      }
    }
    statement
  }

  def setParameters(statement: PreparedStatement, params: Seq[Any]): Unit = {
    for (i <- params.indices) {
      // JDBC parameter indices start at 1, so params(0) is bound to index 1 and params(2) to index
      // 3.
      setParameterValue(statement, i + 1, params(i))
    }
  }

  // 设置参数
  def setParameterValue(statement: PreparedStatement, i: Int, value: Any): Unit = {
    value match {
      // A null value goes through setNull with the parameter's declared type, because plain
      // setObject(null) needs a type that some drivers cannot infer.
      case parameter: InParameter =>
        val inValue = parameter.value
        if (inValue == null) {
          statement.setNull(i, parameter.sqlType)
        } else {
          statement.setObject(i, inValue, parameter.sqlType)
        }
        // An in/out parameter is also registered as an output on a CallableStatement.
        (parameter, statement) match {
          case (_: InOutParameter, callable: CallableStatement) => callable.registerOutParameter(i, parameter.sqlType)
          case _ =>
        }
      case parameter: OutParameter =>
        try {
          // Out parameters can only be registered on a CallableStatement, such as the one call
          // creates. A statement of any other kind turns the cast failure into an SQLException.
          statement.asInstanceOf[CallableStatement].registerOutParameter(i, parameter.sqlType)
        } catch {
          case cause: ClassCastException => throw new SQLException("Cannot register out parameter.", cause)
        }
      case _ =>
        try {
          statement.setObject(i, value)
        } catch {
          // When a null plain value is rejected, the driver's error is wrapped with a hint to use
          // InParameter and chained as the next exception. Non-null failures are rethrown
          // unchanged.
          case e: SQLException =>
            if (value == null) {
              val se: SQLException = new SQLException("Your JDBC driver may not support null arguments for setObject. Consider using InParameter class." +
                (if (e.getMessage == null) EMPTY else " (CAUSE: " + e.getMessage + ")"))
              se.setNextException(e)
              throw se
            } else {
              throw e
            }
        }
    }
  }

  /** 获取第一行记录 */
  def firstRow(sql: String, params: Seq[Any]): Map[String, Any] = {
    // An offset of 1 starts at the first row and maxRows 1 stops after it. An empty result gives
    // an empty map, not an error.
    val res = rows(sql, params, 1, 1)
    if (res.isEmpty) Map.empty
    else res.head
  }

  /** 转换RS为Seq */
  def toSeq(rs: ResultSet, offset: Int, maxRows: Int, metaDataHandler: ResultSetMetaData => Any): Seq[Map[String, Any]] = {
    // Each row becomes an immutable map of label to value. If two columns share a label, the later
    // one wins, so "select a.id, b.id" yields one "id" entry holding b's value.
    val result = scala.collection.mutable.ListBuffer[Map[String, Any]]()
    val metadata = rs.getMetaData
    eachRow(rs, offset, maxRows, (resultSet: ResultSet) => {
      // row处理
      val row: scala.collection.mutable.Map[String, Any] = scala.collection.mutable.Map[String, Any]()
      for (i <- 1 to metadata.getColumnCount) {
        row.put(metadata.getColumnLabel(i), resultSet.getObject(i))
      }
      result += row.toMap
    }, metaDataHandler)
    result
  }

  /** 结果转换为Seq */
  def rows(sql: String, params: Seq[Any], offset: Int, maxRows: Int, metaDataHandler: ResultSetMetaData => Any = null): Seq[Map[String, Any]] = {
    prepareStatement(sql, params).using { statement => {
      toSeq(statement.executeQuery(), offset, maxRows, metaDataHandler)
    }
    }
  }

  /** 调用存储过程 */
  def call(sql: String, params: Seq[Any]): Int = {
    // The update count from executeUpdate is returned.
    connection.prepareCall(sql).using { statement =>
      if (!isEmpty(params)) {
        setParameters(statement, params)
      }
      statement.executeUpdate()
    }
  }

  /** 执行更新 */
  def execute(sql: String, params: Seq[Any]): Boolean = {
    // The result is true when the first result is a ResultSet and false for an update count or no
    // result.
    prepareStatement(sql, params).using(statement => statement.execute())
  }

  /** 准备where部分语句和参数 */
  def prepareWhere(sb: StringBuilder, filter: Map[String, Any]): Seq[Any] = {
    val filterValues = scala.collection.mutable.ListBuffer[Any]()
    if (!isEmpty(filter)) {
      // Column names are appended as given, and only the values become bound parameters. Map("a"
      // -> 1, "b" -> 2) gives " where a = ? and b = ? " with params Seq(1, 2), in the map's
      // iteration order.
      sb ++= " where "
      var index = 0
      filter.foreach { item: (String, Any) => {
        if (index > 0) {
          sb ++= " and "
        }
        (sb ++= item._1) ++= " = ? "
        filterValues += item._2
        index += 1
      }
      }
    }
    filterValues
  }

  /** 准备sql语句和参数 */
  def prepareSql(tableName: String, selectFields: Seq[String], filter: Map[String, Any]): (String, Seq[Any]) = {
    val selectBuilder = new StringBuilder("select ")
    // An empty field list selects every column with "*".
    selectBuilder ++= (if (!isEmpty(selectFields)) join(selectFields, ", ") else "*")
    selectBuilder ++= " from " ++= tableName
    val params = prepareWhere(selectBuilder, filter)
    (selectBuilder.toString(), params)
  }

  /** 查询字段重新命名 */
  def prepareSql(tableName: String, selectFields: Map[String, String], filter: Map[String, Any]): (String, Seq[Any]) = {
    val mapSelectBuilder = new StringBuilder("select ")
    if (isEmpty(selectFields)) {
      mapSelectBuilder ++= "*"
    } else {
      var index = 0
      // Each key is a source column and each value its alias, so Map("user_name" -> "name")
      // produces "select user_name as name from t".
      selectFields.foreach { item => {
        if (index > 0) {
          mapSelectBuilder ++= ", "
        }
        (mapSelectBuilder ++= item._1) ++= " as " ++= item._2
        index += 1
      }
      }
    }
    mapSelectBuilder ++= " from " ++= tableName
    val params = prepareWhere(mapSelectBuilder, filter)
    (mapSelectBuilder.toString(), params)
  }

  /** 迭代处理ResultSet */
  def eachRow(tableName: String, selectFields: Seq[String], filter: Map[String, Any], rowHandler: ResultSet => Any): Unit = {
    val (sql, params) = prepareSql(tableName, selectFields, filter)
    // An offset and maxRows of 0 mean no rows are skipped and there is no limit.
    eachRow(sql, params, 0, 0, rowHandler)
  }

  /** 迭代处理ResultSet */
  def eachRow(tableName: String, selectFields: Map[String, String], filter: Map[String, Any], rowHandler: ResultSet => Any): Unit = {
    val (sql, params) = prepareSql(tableName, selectFields, filter)
    eachRow(sql, params, 0, 0, rowHandler)
  }

  /** 迭代处理ResultSet */
  def eachRow(sql: String, params: Seq[Any], offset: Int, maxRows: Int, rowHandler: ResultSet => Any, metaDataHandler: ResultSetMetaData => Any = null): Unit = {
    prepareStatement(sql, params).using(statement => {
      statement.executeQuery().using(results => {
        if (metaDataHandler != null) {
          // The metadata handler runs once, before any row is handled.
          metaDataHandler(results.getMetaData)
        }
        if (moveCursor(results, offset)) {
          var i = 0
          // maxRows <= 0 means no limit. Otherwise i counts the rows handled, so maxRows 2 runs
          // the handler for the first two rows after the offset.
          while (results.next() && (maxRows <= 0 || i < maxRows)) {
            i += 1
            rowHandler(results)
          }
        }
      })
    })
  }

  /** 迭代处理ResultSet */
  def eachRow(rs: ResultSet, offset: Int, maxRows: Int, rowHandler: ResultSet => Any, metaDataHandler: ResultSetMetaData => Any): Unit = {
    // Used by toSeq, this overload closes the passed ResultSet when it finishes.
    rs.using(results => {
      if (metaDataHandler != null) {
        metaDataHandler(results.getMetaData)
      }
      if (moveCursor(results, offset)) {
        var i = 0
        while (results.next() && (maxRows <= 0 || i < maxRows)) {
          i += 1
          rowHandler(results)
        }
      }
    })
  }

  /**
   * Positions the cursor just before the 1-based offset row and returns false when the set holds
   * fewer rows. Forward-only sets call next offset-1 times, so offset 3 steps onto rows 1 and 2.
   * Scrollable sets jump with absolute(offset-1). An offset of 1 or less leaves the cursor where
   * it is and returns true.
   */
  private def moveCursor(results: ResultSet, offset: Int): Boolean = {
    var cursorAtRow: Boolean = true
    if (results.getType == ResultSet.TYPE_FORWARD_ONLY) {
      var i = 1
      while (i < offset && cursorAtRow) {
        i += 1
        cursorAtRow = results.next()
      }
    } else if (offset > 1) {
      cursorAtRow = results.absolute(offset - 1)
    }
    cursorAtRow
  }

  /**
    * Represents an input parameter to a stored procedure.
    *
    * @param _sqlType sql type
    * @param _value   value
    */
  def newIn(_sqlType: Int, _value: Any) = new InParameter {
    override def value: Any = _value

    override def sqlType: Int = _sqlType
  }

  /**
    * Represents an output parameter from a stored procedure.
    *
    * @param _sqlType sql type
    */
  def newOut(_sqlType: Int, _value: Any) = new OutParameter {
    // Only the SQL type is kept, since an out parameter is registered rather than assigned a
    // value.
    override def sqlType: Int = _sqlType
  }

  /**
    * Represents an input/output parameters to a stored procedure.
    *
    * @param _sqlType sql type
    * @param _value   value
    */
  def newInOut(_sqlType: Int, _value: Any) = new InOutParameter {
    // When it is bound to a CallableStatement, this value is set and the same index is also
    // registered as an output.
    override def value: Any = _value

    override def sqlType: Int = _sqlType
  }
}
