package com.belbeno.jdbc.migration;

import java.util.Objects;

import javax.sql.DataSource;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A migration unit for a specific schema on a specific data source. If a data source is not
 * set (for this unit), it will default to the one specified within the parent object.
 */
public final class SchemaMigrationUnit {
    /**
     * Constructor without role and data source.
     * 
     * @param schemaName the non-null name of this schema
     * @param location the non-null location to get the schema from
     */
    public SchemaMigrationUnit(String schemaName, String location) {
        this(schemaName, location, null, null);
    }

    /**
     * Constructor with role and data source.
     * @param schemaName the non-null name of this schema
     * @param location the non-null location to get the schema from
     * @param role the role to authorize, null is allowed
     * @param dataSource the data source to connect on
     */
    public SchemaMigrationUnit(String schemaName, String location, String role, DataSource dataSource) {
        // Lowercasing makes "Core" and "core" equal units that target the same schema.
        m_schemaName = Objects.requireNonNull(schemaName).toLowerCase();
        m_location = Objects.requireNonNull(location);
        m_role = role;
        // Role and data source may be null. A null data source makes the manager use its default
        // one.
        m_dataSource = dataSource;
    }


    public String getSchemaName() {
        return m_schemaName;
    }
    public String getLocation() {
        return m_location;
    }
    public String getRole() {
        return m_role;
    }
    public DataSource getDataSource() {
        return m_dataSource;
    }

    @Override
    public boolean equals(Object o) {
        // All four fields take part. Two units that differ only in role or data source are
        // distinct, so the manager keeps and runs both.
        if (o == this) {
            return true;
        } else if (o instanceof SchemaMigrationUnit) {
            SchemaMigrationUnit otherUnit = (SchemaMigrationUnit) o;

            return new EqualsBuilder().append(m_schemaName, otherUnit.getSchemaName())
                .append(m_location, otherUnit.getLocation()).append(m_role, otherUnit.getRole())
                .append(m_dataSource, otherUnit.getDataSource()).isEquals();
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal units always get equal hash codes, as the
        // manager's set requires.
        HashCodeBuilder builder = new HashCodeBuilder();
        return builder
            .append(m_schemaName)
            .append(m_location)
            .append(m_role)
            .append(m_dataSource)
            .build();

    }

    /**
     * The non-null name of the schema to target (all lowercase).
     */
    private final String m_schemaName;
    /**
     * The non-null location to get the migrations from.
     */
    private final String m_location;
    /**
     * The role to authorize, may be null.
     */
    private final String m_role;
    /**
     * The data source to execute these migrations on. Null
     * will cause the original data source to be used.
     */
    private final DataSource m_dataSource;
}
