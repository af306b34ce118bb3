/*
 * Checks that SchemaScopedDataSource makes unqualified SQL run in the given schema and refuses a
 * null data source or a null schema.
 */
package com.belbeno.jdbc.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.jdbc.TestDatabase;

import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class SchemaScopedDataSourceTest {
    @Test
    void unqualifiedSqlRunsInTheSchema() throws Exception {
        DataSource dataSource = TestDatabase.dataSource();
        // The mixed-case name is created quoted, so the schema keeps its case. The scoping must
        // therefore use the exact name.
        String schema = TestDatabase.uniqueName("Scoped");
        new JdbcTemplate(dataSource).execute("CREATE SCHEMA \"" + schema + "\"");

        try (Connection connection = new SchemaScopedDataSource(dataSource, schema).getConnection();
                Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE note (id INTEGER)");
        }

        // The lookup matches the schema name exactly, so it finds the table only in that
        // case-exact schema.
        assertEquals(schema, new JdbcTemplate(dataSource).queryForObject(
            "SELECT table_schema FROM information_schema.tables WHERE table_name = 'note' AND table_schema = ?",
            String.class, schema));
    }

    @Test
    void nullDataSourceOrSchemaIsRefused() {
        // Both the data source and the schema are checked when the object is built, and a null one
        // fails with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new SchemaScopedDataSource(null, "public"));
        assertThrows(IllegalArgumentException.class,
            () -> new SchemaScopedDataSource(TestDatabase.dataSource(), null));
    }
}
