/*
 * Builds connections for the tests from the jdbc.* system properties and makes collision-free
 * schema and table names, so tests can share one server.
 */
package com.belbeno.jdbc;

import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The PostgreSQL server the tests run against, named by the jdbc.* system properties.
 */
public final class TestDatabase {
    private TestDatabase() {
    }

    public static DataSource dataSource() {
        DriverManagerDataSource dataSource = new DriverManagerDataSource(System.getProperty("jdbc.url"),
            System.getProperty("jdbc.username"), System.getProperty("jdbc.password"));
        dataSource.setDriverClassName(System.getProperty("jdbc.driverClass"));
        return dataSource;
    }

    /**
     * A lowercase name no earlier run has used, so reruns on the same server pass.
     */
    public static String uniqueName(String prefix) {
        // Keeps the first 12 of the 32 hex digits of a random UUID, so "note" becomes something
        // like note_ followed by 12 hex characters.
        return prefix + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }
}
