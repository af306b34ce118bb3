/*
 * Builds a Spring DriverManagerDataSource from the jdbc.url, jdbc.username, jdbc.password and
 * jdbc.driverClass environment properties, and applies the given migration unit to it. It then
 * returns the DataSource wrapped in a SchemaScopedDataSource for that unit's schema name.
 * Migration runs on the unwrapped DataSource before anything is returned, so callers only ever
 * receive a migrated source.
 */
package com.belbeno.jdbc.support.config.simple;

import com.belbeno.jdbc.migration.DataSourceMigrationManager;
import com.belbeno.jdbc.migration.SchemaMigrationUnit;
import com.belbeno.jdbc.support.SchemaScopedDataSource;
import com.belbeno.jdbc.support.config.DataSourceFactory;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.stereotype.Component;

@Component
public class SimpleDataSourceFactory implements DataSourceFactory
{
    @Autowired
    private Environment m_environment;

    @Override
    public DataSource createDataSource(SchemaMigrationUnit schemaMigrationUnit)
    {
        DriverManagerDataSource dmDataSource = new DriverManagerDataSource();
        dmDataSource.setUrl(m_environment.getProperty("jdbc.url"));
        dmDataSource.setUsername(m_environment.getProperty("jdbc.username"));
        dmDataSource.setPassword(m_environment.getProperty("jdbc.password"));
        dmDataSource.setDriverClassName(m_environment.getProperty("jdbc.driverClass"));

        // Apply required migrations
        DataSourceMigrationManager migrationManager = new DataSourceMigrationManager(dmDataSource);
        migrationManager.addMigrationUnit(schemaMigrationUnit);
        // The migration is run with only the single unit added just above.
        migrationManager.migrate();

        // Return schema scoped datasource
        return new SchemaScopedDataSource(dmDataSource, schemaMigrationUnit.getSchemaName());
    }
}
