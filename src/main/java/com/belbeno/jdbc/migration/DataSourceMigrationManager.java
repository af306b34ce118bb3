package com.belbeno.jdbc.migration;

import com.googlecode.flyway.core.Flyway;
import com.googlecode.flyway.core.api.FlywayException;
import com.belbeno.jdbc.support.SchemaScopedDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for ensuring that the Database schemas and data are migrated to the
 * latest revision. This basically wraps a Flyway migration by applying some prerequisite
 * logic for supported databases.
 */
public class DataSourceMigrationManager {
    public DataSourceMigrationManager(DataSource dataSource) {
        // Schema creation always goes through this data source. Units without their own data
        // source are also migrated through it.
        m_defaultDataSource = Objects.requireNonNull(dataSource, "DataSource must not be null.");
        // Insertion order is the migration order. A unit equal in name, location, role and data
        // source to one already added is kept only once.
        m_migrationUnits = new LinkedHashSet<>();
    }

    /**
     * Adds a set migration unit that will be executed by this manager instance.
     * 
     * @param migrationUnit
     *            the migration to be executed.
     */
    public void addMigrationUnit(SchemaMigrationUnit migrationUnit) {
        Objects.requireNonNull(migrationUnit, "The SchemaMigrationUnit must not be null.");
        m_migrationUnits.add(migrationUnit);
    }

    /**
     * Perform the migration for all of the migrationunits.
     * 
     * @throws DataSourceMigrationException
     *             if there is an issue migrating the data.
     */
    public void migrate() throws DataSourceMigrationException {
        // Units run one at a time. The first failure throws and the remaining units are not
        // migrated, while units already migrated stay migrated.
        for (SchemaMigrationUnit migrationUnit : m_migrationUnits) {
            // A new Flyway instance for each unit, so locations and schemas set for one unit never
            // carry over to the next.
            Flyway flyway = new Flyway();
            flyway.setLocations(migrationUnit.getLocation());
            flyway.setSchemas(migrationUnit.getSchemaName());

            try {
                // The schema is created through the default data source before Flyway runs, even
                // when the unit has its own data source, so the unit's role can be given ownership
                // first.
                createSchema(m_defaultDataSource, migrationUnit.getSchemaName(), migrationUnit.getRole());

                DataSource dataSource = null;
                if (migrationUnit.getDataSource() == null) {
                    // The wrapper sets the search path on each connection, so the unit's
                    // unqualified SQL runs in its own schema.
                    dataSource = new SchemaScopedDataSource(m_defaultDataSource, migrationUnit.getSchemaName());
                } else {
                    dataSource = new SchemaScopedDataSource(migrationUnit.getDataSource(),
                        migrationUnit.getSchemaName());
                }

                flyway.setDataSource(dataSource);
                flyway.migrate();

                ms_logger.info("Successfully migrated schema: " + migrationUnit.getSchemaName());
            } catch (FlywayException flywayException) {
                // The target version is not known at this point, so the message reports "Unknown".
                throw new DataSourceMigrationException(migrationUnit.getSchemaName(), "Unknown", flywayException);
            } catch (SQLException e) {
                throw new DataSourceMigrationException(migrationUnit.getSchemaName(), "Unknown", e);
            }
        }
    }

    /**
     * Creates the schema if it does not exist and sets role ownership.
     * 
     * @param dataSource
     *            the datasource to interact with to perform the creation (the
     *            default datasource).
     * @param schemaName
     *            the name of the schema to create.
     * @param schemaRole
     *            the role that should own the new schema.
     * 
     * @throws SQLException
     *             if there are issues creating the schema due to db states
     */
    private static void createSchema(DataSource dataSource, String schemaName, String schemaRole) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            if (!schemaExists(schemaName, connection)) {
                // Quoted identifiers escape embedded double quotes by doubling them
                StringBuilder sql = new StringBuilder();
                sql.append("CREATE SCHEMA ");
                // Example: the name my"schema is written as "my""schema". Quoting also keeps the
                // name's exact case.
                sql.append("\"").append(schemaName.replace("\"", "\"\"")).append("\"");

                // With a null role no AUTHORIZATION clause is added, and the database's default
                // owner applies.
                if (schemaRole != null) {
                    sql.append(" ");
                    sql.append("AUTHORIZATION \"").append(schemaRole.replace("\"", "\"\"")).append("\"");
                }

                try (Statement stmt = connection.createStatement()) {
                    stmt.execute(sql.toString());
                }
            }
        }
    }

    /**
     * Performs a schema exists check in the DB by using the internal db tables.
     * 
     * @param schemaName
     *            the name of the schema to check on.
     * @param connection
     *            the connection to use.
     * 
     * @return {@code true} if the schema exists, otherwise {@code false}.
     * 
     * @throws SQLException
     *             if there is an issue checking for the schema due to db states
     */
    private static boolean schemaExists(String schemaName, Connection connection) throws SQLException {
        boolean schemaExists = false;

        StringBuilder sql = new StringBuilder();
        // The name is bound as a parameter and compared exactly. Units lowercase their names, so
        // the lookup matches the quoted name that this class created.
        sql.append("SELECT exists(SELECT schema_name FROM information_schema.schemata");
        sql.append(" WHERE schema_name = ");
        sql.append("?) AS schemaexists");

        try (PreparedStatement stmt = connection.prepareStatement(sql.toString())) {
            stmt.setString(1, schemaName);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    schemaExists = rs.getBoolean("schemaexists");
                } else {
                    // An EXISTS query returns exactly one row, so an empty result is treated as an
                    // unexpected failure rather than as "absent".
                    throw new RuntimeException("Expected result for schema exists query (received zero rows)");
                }
            }
        }

        return schemaExists;
    }

    /**
     * The internal logger.
     */
    private static final Logger ms_logger = LoggerFactory.getLogger(DataSourceMigrationManager.class);

    /**
     * The unique set of migration units to migrate. The {@link LinkedHashSet}
     * is used to ensure insertion order is honoured.
     */
    private LinkedHashSet<SchemaMigrationUnit> m_migrationUnits;

    /**
     * The default data source provided during startup.
     */
    private DataSource m_defaultDataSource;
}
