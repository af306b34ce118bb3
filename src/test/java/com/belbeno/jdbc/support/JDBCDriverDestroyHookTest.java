/*
 * Checks that JDBCDriverDestroyHook removes from DriverManager only the driver whose class name it
 * was given. The driver is put back afterwards so later tests can still connect.
 */
package com.belbeno.jdbc.support;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class JDBCDriverDestroyHookTest {
    @Test
    void unregistersOnlyTheNamedDriver() throws SQLException {
        Driver driver = DriverManager.getDriver(System.getProperty("jdbc.url"));
        try {
            // A class name that matches no registered driver leaves the driver in place.
            new JDBCDriverDestroyHook("org.example.NoSuchDriver").unregisterMainDriver();
            assertTrue(registered(driver));

            new JDBCDriverDestroyHook(driver.getClass().getName()).unregisterMainDriver();
            assertFalse(registered(driver));
        } finally {
            // Registers the driver again when the test removed it, so the rest of the test run
            // keeps a driver for the URL.
            if (!registered(driver)) {
                DriverManager.registerDriver(driver);
            }
        }
    }

    private static boolean registered(Driver driver) {
        return Collections.list(DriverManager.getDrivers()).contains(driver);
    }
}
