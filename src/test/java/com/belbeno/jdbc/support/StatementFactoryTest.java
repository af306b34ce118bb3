/*
 * Tests StatementFactory, whose SQL takes only $(name) variables that are substituted into the
 * text. One connection holds a temporary table. The test inserts through the factory, reads
 * generated keys, batches statements with different substitutions, re-selects after reset, and
 * checks that executeUpdateAndCommit commits on success and rolls back on failure.
 */
package com.belbeno.jdbc.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.jdbc.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StatementFactoryTest {
    @Test
    void runsStatementsWithSubstitutedVariables() throws SQLException {
        String table = TestDatabase.uniqueName("note");
        try (Connection connection = TestDatabase.dataSource().getConnection();
                StatementFactory insert = new StatementFactory("insert note",
                    "INSERT INTO $(table) (body) VALUES ('$(body)')");
                StatementFactory select = new StatementFactory("select notes",
                    "SELECT $(column) || '$(unset)' FROM $(table) ORDER BY id")) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TEMPORARY TABLE " + table + " (id SERIAL PRIMARY KEY, body VARCHAR(50))");
            }

            insert.replaceVariables(Map.of("table", table, "body", "first"));
            // Asks for the id column as a generated key. A fresh SERIAL column gives the first row
            // id 1.
            assertEquals(1, insert.executeUpdate(connection, new String[] { "id" }));
            ResultSet keys = insert.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(1, keys.getInt("id"));

            insert.replaceVariables(Map.of("table", table, "body", "second"));
            // The variables change between addBatch calls, and each queued statement keeps the
            // text it had when it was added.
            insert.addBatch(connection);
            insert.replaceVariables(Map.of("table", table, "body", "third"));
            insert.addBatch(connection);
            assertArrayEquals(new int[] { 1, 1 }, insert.executeBatch());

            select.replaceVariables(Map.of("column", "body", "table", table));
            ResultSet rs = select.executeQuery(connection);
            for (String expected : new String[] { "first$(unset)", "second$(unset)", "third$(unset)" }) {
                assertTrue(rs.next());
                assertEquals(expected, rs.getString(1));
            }

            // reset runs before the column variable takes a new value.
            select.reset();
            select.replaceVariables(Map.of("column", "upper(body)", "table", table));
            rs = select.executeQuery(connection);
            assertTrue(rs.next());
            assertEquals("FIRST$(unset)", rs.getString(1));

            connection.setAutoCommit(false);
            insert.replaceVariables(Map.of("table", table, "body", "committed"));
            assertEquals(1, insert.executeUpdateAndCommit(connection));
            // The rollback comes after the commit, so the committed row stays.
            connection.rollback();
            insert.replaceVariables(Map.of("table", table, "body", "pending"));
            insert.executeUpdate(connection);
            insert.replaceVariables(Map.of("table", "no_such_table", "body", "lost"));
            // The missing table fails the statement. The count then shows that the pending row was
            // rolled back too.
            assertThrows(SQLException.class, () -> insert.executeUpdateAndCommit(connection));
            try (Statement statement = connection.createStatement();
                    ResultSet count = statement.executeQuery("SELECT count(*) FROM " + table)) {
                count.next();
                // Four rows are left: first, second, third and committed.
                assertEquals(4, count.getInt(1));
            }
        }
    }
}
