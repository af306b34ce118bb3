package com.belbeno.jdbc.support;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A wrapped datasource that adds functionality to allow for automatic schema
 * scoping.
 * 
 * 
 */
public class SchemaScopedDataSource implements DataSource {
    /**
     * Constructor.
     * 
     * @param dataSource
     *            the data source to wrap
     * @param schema
     *            the schema to apply to the underlying connection
     */
    public SchemaScopedDataSource(DataSource dataSource, String schema) {
        // Both are required. The schema is applied to every connection handed out by
        // getConnection().
        if (dataSource == null) {
            throw new IllegalArgumentException("The datasource cannot be null");
        }

        if (schema == null) {
            throw new IllegalArgumentException("The schema cannot be null");
        }

        m_wrappedDataSource = dataSource;
        m_schema = schema;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return m_wrappedDataSource.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        m_wrappedDataSource.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        m_wrappedDataSource.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return m_wrappedDataSource.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return m_wrappedDataSource.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return m_wrappedDataSource.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return m_wrappedDataSource.isWrapperFor(iface);
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Scoping is applied to each new connection. The caller owns the connection and must close
        // it.
        Connection connection = m_wrappedDataSource.getConnection();

        // If the database rejects the statement, the connection is still returned, scoped only by
        // the catalog setting.
        try {
            // Quoted identifiers escape embedded double quotes by doubling them
            try (Statement stmt = connection.createStatement()) {
                // Example: schema ab"c gives SET search_path TO "ab""c". Quoting keeps the exact
                // case.
                stmt.execute("SET search_path TO \"" + m_schema.replace("\"", "\"\"") + "\"");
            }
        } catch (SQLException e) {
            // Ignore failures to set the search path.
        }

        // Scope by catalog too. If the catalog cannot be set, the connection is closed, not leaked.
        try {
            connection.setCatalog(m_schema);
        } catch (SQLException e) {
            connection.close();
            throw e;
        }

        return connection;
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // Connections opened with explicit credentials are passed through without a search path or
        // catalog.
        return m_wrappedDataSource.getConnection(username, password);
    }

    /**
     * The wrapped datasource.
     */
    private DataSource m_wrappedDataSource;

    /**
     * The schema to apply to the underlying connection.
     */
    private String m_schema;
}
