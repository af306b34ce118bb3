/*
 * A factory contract for obtaining a DataSource configured for a given schema migration unit,
 * reporting failure to build it as an SQLException.
 */
package com.belbeno.jdbc.support.config;

import com.belbeno.jdbc.migration.SchemaMigrationUnit;

import java.sql.SQLException;

import javax.sql.DataSource;

public interface DataSourceFactory {

    /**
     * Configures a {@link javax.sql.DataSource}.
     *
     * @param schemaMigrationUnit schemaMigrationUnit to apply to DataSource
     * @return DataSource
     * @throws SQLException if the DataSource cannot be created
     */
    DataSource createDataSource(final SchemaMigrationUnit schemaMigrationUnit) throws SQLException;
}
