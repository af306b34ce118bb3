/*
 * Tests DataSourceMigrationManager against a live server. Every unit gets a fresh unique schema.
 * The migrate helper builds a new manager for each call, so nothing carries over between runs
 * except the database itself. Schema ownership is read back from information_schema, and the
 * migrated item rows are checked directly. CountingDataSource wraps a unit's own data source to
 * show whether the migrations used it. The tests cover idempotent reruns, per-unit owners and data
 * sources, case-insensitive duplicate units, and the error reported when a unit fails.
 */
package com.belbeno.jdbc.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.jdbc.TestDatabase;
import com.googlecode.flyway.core.api.FlywayException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DelegatingDataSource;

class DataSourceMigrationManagerTest {
    private final DataSource m_dataSource = TestDatabase.dataSource();
    private final JdbcTemplate m_jdbc = new JdbcTemplate(m_dataSource);

    @Test
    void migratesEachUnitIntoItsOwnSchemaAndAgainChangesNothing() {
        String role = TestDatabase.uniqueName("owner");
        // The owner role must exist before a unit can name it. The role name is unique, so reruns
        // never clash.
        m_jdbc.execute("CREATE ROLE " + role);
        String owned = TestDatabase.uniqueName("owned");
        String plain = TestDatabase.uniqueName("plain");
        CountingDataSource unitDataSource = new CountingDataSource(m_dataSource);
        // The unit name is upper-cased, but later checks look up the lowercase schema, so the unit
        // name is expected to be folded to lowercase.
        SchemaMigrationUnit ownedUnit = new SchemaMigrationUnit(owned.toUpperCase(), "db/test/basic", role, unitDataSource);
        SchemaMigrationUnit plainUnit = new SchemaMigrationUnit(plain, "db/test/basic");

        migrate(ownedUnit, plainUnit);
        // A second run over already-migrated schemas must add nothing. The row check below would
        // see four items if any migration ran twice.
        migrate(ownedUnit, plainUnit);

        assertEquals(role, schemaOwner(owned));
        // A unit without an owner leaves the schema owned by the connecting user.
        assertEquals(System.getProperty("jdbc.username"), schemaOwner(plain));
        assertTrue(unitDataSource.m_connections > 0, "the unit's own data source ran its migrations");
        for (String schema : List.of(owned, plain)) {
            assertEquals(List.of("first", "second"),
                m_jdbc.queryForList("SELECT name FROM " + schema + ".item ORDER BY id", String.class));
        }
    }

    @Test
    void equalUnitsRunOnce() {
        CountingDataSource once = new CountingDataSource(m_dataSource);
        // Counts the connections used to migrate one unit, as a baseline.
        migrate(new SchemaMigrationUnit(TestDatabase.uniqueName("once"), "db/test/basic", null, once));

        CountingDataSource added = new CountingDataSource(m_dataSource);
        String name = TestDatabase.uniqueName("twice");
        // Two units that differ only in case. Matching the baseline count shows the second unit
        // was dropped as equal to the first.
        migrate(new SchemaMigrationUnit(name, "db/test/basic", null, added),
            new SchemaMigrationUnit(name.toUpperCase(), "db/test/basic", null, added));

        assertEquals(once.m_connections, added.m_connections);
    }

    @Test
    void failureNamesTheSchemaKeepsTheCauseAndStopsTheUnitsAfterIt() {
        String before = TestDatabase.uniqueName("before");
        String broken = TestDatabase.uniqueName("broken");
        String after = TestDatabase.uniqueName("after");
        // Units run in the order they were added, and the broken one is in the middle.
        DataSourceMigrationException failure = assertThrows(DataSourceMigrationException.class,
            () -> migrate(new SchemaMigrationUnit(before, "db/test/basic"),
                new SchemaMigrationUnit(broken, "db/test/broken"), new SchemaMigrationUnit(after, "db/test/basic")));

        assertTrue(failure.getMessage().contains(broken), failure.getMessage());
        assertInstanceOf(FlywayException.class, failure.getCause());
        // The unit before the failure stays migrated with its two rows. The unit after it never
        // ran, so its schema does not exist.
        assertEquals(2, m_jdbc.queryForObject("SELECT count(*) FROM " + before + ".item", Integer.class));
        assertEquals(null, schemaOwner(after));

        String unowned = TestDatabase.uniqueName("unowned");
        failure = assertThrows(DataSourceMigrationException.class,
            () -> migrate(new SchemaMigrationUnit(unowned, "db/test/basic", TestDatabase.uniqueName("nobody"), null)));
        assertTrue(failure.getMessage().contains(unowned), failure.getMessage());
        assertInstanceOf(SQLException.class, failure.getCause());
    }

    /**
     * A new manager for each call, so a rerun depends only on what is already in the database.
     */
    private void migrate(SchemaMigrationUnit... units) {
        DataSourceMigrationManager manager = new DataSourceMigrationManager(m_dataSource);
        for (SchemaMigrationUnit unit : units) {
            manager.addMigrationUnit(unit);
        }
        manager.migrate();
    }

    private String schemaOwner(String schema) {
        List<String> owners = m_jdbc.queryForList(
            "SELECT schema_owner FROM information_schema.schemata WHERE schema_name = ?", String.class, schema);
        // Returns null when the schema does not exist.
        return owners.isEmpty() ? null : owners.get(0);
    }

    /**
     * Counts the connections a unit's own data source hands out.
     */
    private static final class CountingDataSource extends DelegatingDataSource {
        /**
         * Counts only the no-argument getConnection; connections taken with a user and password
         * are not counted.
         */
        private int m_connections;

        CountingDataSource(DataSource dataSource) {
            super(dataSource);
        }

        @Override
        public Connection getConnection() throws SQLException {
            m_connections++;
            return super.getConnection();
        }
    }
}
