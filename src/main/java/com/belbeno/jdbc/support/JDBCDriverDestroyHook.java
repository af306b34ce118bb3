package com.belbeno.jdbc.support;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unregisters the registered JDBC driver of a given class, for use in the
 * destroy callbacks during shutdown.
 */
public class JDBCDriverDestroyHook {
	/**
	 * Constructor.
	 * 
	 * @param driverClass
	 *            the driver class to unregister
	 */
	public JDBCDriverDestroyHook(String driverClass) {
		m_driverClass = Objects.requireNonNull(driverClass,
				"driverClass passed was null.");
	}

	/**
	 * Un-registers the registered driver matching the given driver class name.
	 */
	public void unregisterMainDriver() {
		// DriverManager lists only the drivers visible to the caller's class loader.
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		while (drivers.hasMoreElements()) {
			Driver driver = drivers.nextElement();
			// The match is on the exact class name, so subclasses of the named driver are not
			// unregistered.
			if (m_driverClass.equals(driver.getClass().getName())) {
				try {
					DriverManager.deregisterDriver(driver);
					ms_logger.info("Successfully unregistered the JDBC driver: "
							+ driver);
				} catch (SQLException sqlE) {
					ms_logger.warn("Unable to unregister the JDBC driver: "
							+ driver, sqlE);
					// Try the next matching driver
					continue;
				}

				// Stops after the first successful deregistration. After a failure, the loop moves
				// on to any further driver of the same class.
				break;
			}
		}
	}

	/**
	 * The internal logger.
	 */
	private static final Logger ms_logger = LoggerFactory
			.getLogger(JDBCDriverDestroyHook.class);

	/**
	 * The driver class name to unregister.
	 */
	private String m_driverClass;

}
