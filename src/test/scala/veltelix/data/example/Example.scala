/*
 * Opens a session on an in-memory H2 database, commits two inserts, rolls back a third, then
 * prints the rows and the first name with qty above 4.
 */
package veltelix.data.example

import veltelix.data.jdbc.JdbcDataManager

/** Run with: mvn -B -q test-compile exec:java */
object Example {

  def main(args: Array[String]): Unit = {
    val manager = new JdbcDataManager("jdbc:h2:mem:example")
    manager.open()
    val sql = manager.session
    sql.execute("create table fruit(name varchar(20), qty int)", Nil)
    manager.begin()
    sql.execute("insert into fruit values (?, ?)", Seq("apple", 3))
    sql.execute("insert into fruit values (?, ?)", Seq("pear", 5))
    manager.commit()
    manager.begin()
    sql.execute("insert into fruit values (?, ?)", Seq("plum", 7))
    // Only plum is undone, so apple and pear print and pear is the first match.
    manager.rollback()
    sql.rows("select name, qty from fruit order by name", Nil, 0, 0).foreach(println)
    println("first: " + sql.firstRow("select name from fruit where qty > ?", Seq(4)))
    manager.close()
  }
}
