/*
 * Tests PreparedStatementFactory against a temporary table that lives only on each test's own
 * connection. Statements are written with :name binds and $(name) variables. The tests cover plain
 * execution, escaped colons, repeated names, scrollable results, errors for missing binds,
 * batching, swapping the SQL with setSQL, and executeUpdateAndCommit's commit and rollback. Each
 * test opens its connection before running and closes it afterwards. Closing the connection drops
 * the table, so every statement must run on m_connection.
 */
package com.belbeno.jdbc.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.jdbc.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PreparedStatementFactoryTest {
    private Connection m_connection;
    private String m_table;

    @BeforeEach
    void createTable() throws SQLException {
        m_connection = TestDatabase.dataSource().getConnection();
        m_table = TestDatabase.uniqueName("note");
        try (Statement statement = m_connection.createStatement()) {
            // A temporary table is visible only on this connection. Its unique name keeps reruns
            // from colliding.
            statement.execute("CREATE TEMPORARY TABLE " + m_table
                + " (id INTEGER PRIMARY KEY, body VARCHAR(50), author VARCHAR(50))");
        }
    }

    @AfterEach
    void closeConnection() throws SQLException {
        m_connection.close();
    }

    @Test
    void writesAndReadsRowsThroughNamedBindsAndVariables() throws SQLException {
        try (PreparedStatementFactory insert = new PreparedStatementFactory("insert note",
                "INSERT INTO $(table) (id, body, author) VALUES (:id, :body, :author)")) {
            // The map form sets the same variable that replaceVariable sets one name at a time.
            insert.replaceVariables(Map.of("table", m_table));
            insert.setParam("id", 1);
            insert.setParam("body", "hello");
            // A null value needs its SQL type.
            insert.setParam("author", null, Types.VARCHAR);
            assertEquals(1, insert.executeUpdate(m_connection));
        }

        try (PreparedStatementFactory select = new PreparedStatementFactory("select note",
                "SELECT body, author FROM $(table) WHERE id = :id")) {
            select.replaceVariable("table", m_table);
            select.setParam("id", 1);
            ResultSet rs = select.executeQuery(m_connection);
            // Without the scroll flag the result is forward-only.
            assertEquals(ResultSet.TYPE_FORWARD_ONLY, rs.getType());
            assertTrue(rs.next());
            assertEquals("hello", rs.getString("body"));
            assertNull(rs.getString("author"));
        }
    }

    @Test
    void escapedColonsStayRepeatedNamesBindEverywhereAndScrollingWorks() throws SQLException {
        try (Statement statement = m_connection.createStatement()) {
            // Inserts ids 1, 2 and 3 with null body and author.
            statement.execute("INSERT INTO " + m_table + " (id) SELECT generate_series(1, 3)");
        }
        try (PreparedStatementFactory select = new PreparedStatementFactory("select labels",
                "SELECT id, '\\:id' AS label FROM $(table) WHERE id >= :low AND :low > 0 ORDER BY id")) {
            // The table name still resolves through this variant of the variable replacement.
            select.replaceVariablesProcessedSQL(Map.of("table", m_table));
            select.setParam("low", 2);
            // Passing true asks for a scrollable result, which last() needs.
            ResultSet rs = select.executeQuery(m_connection, true);
            assertTrue(rs.last());
            // low = 2 keeps ids 2 and 3, so the last row is row 2 and holds id 3.
            assertEquals(2, rs.getRow());
            assertEquals(3, rs.getInt("id"));
            // The backslash is dropped and the colon stays as literal text.
            assertEquals(":id", rs.getString("label"));
        }
    }

    @Test
    void parameterNotSetIsNamed() throws SQLException {
        try (PreparedStatementFactory select = new PreparedStatementFactory("select note",
                "SELECT body FROM $(table) WHERE id = :id")) {
            select.replaceVariable("table", m_table);
            // An unbound name makes executeQuery fail, and the message names the missing parameter
            // in quotes.
            IllegalArgumentException failure = assertThrows(IllegalArgumentException.class,
                () -> select.executeQuery(m_connection));
            assertTrue(failure.getMessage().contains("'id'"), failure.getMessage());
        }
    }

    @Test
    void batchesUpdatesAndReplacedStatements() throws SQLException {
        try (PreparedStatementFactory statement = new PreparedStatementFactory("insert note",
                "INSERT INTO $(table) (id, body) VALUES (:id, :body)")) {
            statement.replaceVariable("table", m_table);
            for (int id = 1; id <= 3; id++) {
                statement.setParam("id", id);
                statement.setParam("body", "row " + id);
                // Each addBatch queues the current bind values on the given connection.
                // executeBatch then runs all the queued rows without needing a connection.
                statement.addBatch(m_connection);
            }
            // One update count for each queued row.
            assertArrayEquals(new int[] { 1, 1, 1 }, statement.executeBatch());

            // The new text brings its own $(table), so the variable is replaced again after
            // setSQL.
            statement.setSQL("UPDATE $(table) SET body = :body WHERE id >= :id");
            statement.replaceVariable("table", m_table);
            statement.setParam("body", "changed");
            statement.setParam("id", 2);
            // body is bound to changed and id to 2; ids 2 and 3 match, so two rows change.
            assertEquals(2, statement.executeUpdate(m_connection));
        }
    }

    @Test
    void updateAndCommitCommitsOnSuccessAndRollsBackOnFailure() throws SQLException {
        // executeUpdateAndCommit needs manual commit mode; with autocommit on it is expected to
        // throw IllegalStateException.
        m_connection.setAutoCommit(false);
        try (PreparedStatementFactory insert = new PreparedStatementFactory("insert note",
                "INSERT INTO $(table) (id, body) VALUES (:id, :body)")) {
            insert.replaceVariable("table", m_table);
            insert.setParam("id", 1);
            insert.setParam("body", "kept");
            assertEquals(1, insert.executeUpdateAndCommit(m_connection));
            // The rollback comes after the commit, so the committed row stays.
            m_connection.rollback();
            assertEquals(1, countRows());

            insert.setParam("id", 2);
            insert.setParam("body", "pending");
            // Row 2 is left uncommitted in the open transaction.
            insert.executeUpdate(m_connection);
            insert.setParam("id", 1);
            insert.setParam("body", "duplicate");
            // Id 1 breaks the primary key. The row count of 1 shows the failure rolled back the
            // pending row 2 as well.
            assertThrows(SQLException.class, () -> insert.executeUpdateAndCommit(m_connection));
            assertEquals(1, countRows());

            m_connection.setAutoCommit(true);
            assertThrows(IllegalStateException.class, () -> insert.executeUpdateAndCommit(m_connection));
        }
    }

    private int countRows() throws SQLException {
        try (Statement statement = m_connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT count(*) FROM " + m_table)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
