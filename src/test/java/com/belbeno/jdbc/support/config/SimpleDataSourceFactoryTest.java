/*
 * Checks that the Spring-scanned DataSourceFactory migrates a unit's schema and returns a data
 * source scoped to it. The data source is taken out while the context is open and is queried after
 * the context has closed.
 */
package com.belbeno.jdbc.support.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.jdbc.TestDatabase;
import com.belbeno.jdbc.migration.SchemaMigrationUnit;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SimpleDataSourceFactoryTest {
    @Test
    void componentMigratesTheUnitAndScopesItsDataSource() throws Exception {
        // The jdbc.* settings reach the Environment as system properties.
        DataSource dataSource;
        try (AnnotationConfigApplicationContext context =
                new AnnotationConfigApplicationContext("com.belbeno.jdbc.support.config")) {
            dataSource = context.getBean(DataSourceFactory.class)
                .createDataSource(new SchemaMigrationUnit(TestDatabase.uniqueName("spring"), "db/test/basic"));
        }

        try (Connection connection = dataSource.getConnection();
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT count(*) FROM item")) {
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
    }
}
