package com.belbeno.jdbc.migration;

/**
 * Provides a custom exception for the
 * {@link com.belbeno.jdbc.migration.DataSourceMigrationManager} class.
 * 
 */
public class DataSourceMigrationException extends java.lang.RuntimeException {
    /**
     * Constructor with a cause.
     * 
     * @param schemaName
     *            the name of the schema that failed.
     * @param version
     *            the version we attempted to run.
     * @param cause
     *            the exception that caused the migration failure.
     */
    public DataSourceMigrationException(String schemaName, String version, Throwable cause) {
        // The cause is kept, so the underlying Flyway or SQL failure stays in the stack trace
        // under this message.
        super(buildMessage(schemaName, version), cause);
    }

    /**
     * Constructor without a cause.
     * 
     * @param schemaName
     *            the name of the schema that failed.
     * @param version
     *            the version we attempted to run.
     */
    public DataSourceMigrationException(String schemaName, String version) {
        super(buildMessage(schemaName, version));
    }

    /**
     * Build a more specific message for the error.
     */
    private static String buildMessage(String schemaName, String version) {
        // Example: schema "core" and version "Unknown" give "Failed to migrate schema core to
        // version Unknown". A null argument appears as the text "null".
        StringBuilder message = new StringBuilder();
        message.append("Failed to migrate schema ");
        message.append(schemaName);
        message.append(" to version ");
        message.append(version);

        return message.toString();
    }
}
