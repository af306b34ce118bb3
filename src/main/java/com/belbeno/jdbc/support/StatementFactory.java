/*
 * Holds one SQL string that may contain "$(name)" markers, records where each marker sits whenever
 * the SQL is set, and builds a processed copy with values substituted in. That processed SQL is
 * run through a plain JDBC Statement, created on the first execution and cached until reset, close
 * or executeBatch. Callers set the SQL, call replaceVariables when markers are present, and then
 * execute. With no markers, the raw SQL is already the processed SQL, except after a reset, which
 * clears it.
 */
package com.belbeno.jdbc.support;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Statement build from a configurable SQL string.
 */
@Deprecated
public class StatementFactory implements Cloneable, AutoCloseable
{

    private final static Logger ms_logger = LoggerFactory.getLogger(StatementFactory.class);

    private final String m_name;

    private String m_sql;

    /**
     * Set by parseVariableNames when the SQL has no markers and by replaceVariables otherwise;
     * reset sets it back to null.
     */
    private String m_processedSQL;

    /**
     * Cached statement reused by every execute and addBatch call until reset, close or a
     * successful executeBatch drops it.
     */
    private Statement m_stmt;

    /**
     * Marker positions kept back to front, the highest beginIndex first, so expandVariables can
     * replace them in order without shifting the positions it has yet to use.
     */
    private List<VariablePlacement> m_variablePlacement;

    /**
     * Counts executions and successful addBatch calls; reset and close leave it as it is.
     */
    private int m_usageCount;

    public StatementFactory(String name, String sql)
    {
        m_name = name;
        m_sql = sql;
        m_variablePlacement = new ArrayList<>();
        // Parsing runs once here and again only in setSQL, so the placement list always describes
        // the current m_sql.
        parseVariableNames();
    }

    /**
     * Returns a clone of this object with the statement unprepared.  Since this object contains a single
     * statement this function can be used, once created, on many different connections.
     */
    @Override
    public StatementFactory clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so the clone shares the placement list and copies the strings
        // and usage count as they are.
        StatementFactory sf = (StatementFactory)super.clone();

        // Dropping the statement makes the clone create its own on whatever connection it is first
        // executed with.
        sf.m_stmt = null;

        return sf;
    }

    /**
     * Removes any connection specific state to prepare this object for reuse.
     */
    public void reset()
    {
        try
        {
            if (m_stmt != null) m_stmt.close();
        }
        catch (Exception e)
        {
            // A failed close is only logged, and the state below is cleared whether or not the
            // close worked.
            ms_logger.error("Could not close prepared statement " + m_name);
        }

        m_processedSQL = null;
        m_stmt = null;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Returns the un-processed (i.e. pre-placeholder expansion) SQL associated with this statement.
     */
    public String getStatement()
    {
        return m_sql;
    }

    /**
     * Returns the processed SQL string.  May be null after a reset.
     */
    public String getProcessedStatement()
    {
        return m_processedSQL;
    }

    /**
     * Sets the SQL and processes any placeholder variables.
     */
    public void setSQL(String sql)
    {
        // The reset comes first so that no statement or processed SQL built from the old SQL
        // outlives the change.
        reset();
        m_sql = sql;
        // A new list rather than clearing the old one, so clones that share the old list keep
        // their placements.
        m_variablePlacement = new ArrayList<>();
        parseVariableNames();
    }

    public void replaceVariables(Map<String, String> replacementVars)
    {
        // Expansion always starts from the raw m_sql, so each call replaces the result of any
        // earlier call instead of adding to it.
        m_processedSQL = expandVariables(m_sql, m_variablePlacement, replacementVars);
    }

    public void replaceVariable(String varName, String varValue)
    {
        // Only this one variable is substituted; every other marker stays as literal "$(name)"
        // text in the processed SQL.
        Map<String, String> map = new HashMap<>();
        map.put(varName, varValue);
        replaceVariables(map);
    }

    public ResultSet executeQuery(Connection conn) throws SQLException
    {
        createStatement(conn);
        // The count rises before the query runs, so a call that then fails is still counted,
        // unlike addBatch.
        m_usageCount++;

        try
        {
            // Re-executing the cached statement closes any ResultSet it returned earlier, as JDBC
            // requires of Statement.
            return m_stmt.executeQuery(m_processedSQL);
        }
        catch (Exception e)
        {
            throw new SQLException(e);
        }
    }

    public void addBatch(Connection conn) throws SQLException
    {
        createStatement(conn);

        try
        {
            m_stmt.addBatch(m_processedSQL);
        }
        catch (Exception e)
        {
            throw new SQLException(e);
        }

        // Counted only after the SQL has been added to the batch without error.
        m_usageCount++;
    }

    public int [] executeBatch() throws SQLException
    {
        // No statement means nothing was batched since the last executeBatch, reset or close, so
        // there are no update counts.
        if (m_stmt == null)
        {
            return new int[0];
        }

        int [] batchUpdate = null;

        try
        {
            batchUpdate = m_stmt.executeBatch();
            // On success the batch is cleared and the statement closed; if either step throws,
            // m_stmt keeps the statement.
            m_stmt.clearBatch();
            m_stmt.close();
        }
        catch (Exception e)
        {
            throw new SQLException(e);
        }

        // Dropping the statement makes the next addBatch create a fresh one on the connection it
        // is given.
        m_stmt = null;

        return batchUpdate;
    }

    public int executeUpdate(Connection conn) throws SQLException
    {
        createStatement(conn);
        m_usageCount++;

        try
        {
            return m_stmt.executeUpdate(m_processedSQL);
        }
        catch (Exception e)
        {
            throw new SQLException(e);
        }
    }

    public int executeUpdate(Connection conn, String [] columnNames) throws SQLException
    {
        createStatement(conn);
        m_usageCount++;

        try
        {
            return m_stmt.executeUpdate(m_processedSQL, columnNames);
        }
        catch (Exception e)
        {
            throw new SQLException(e);
        }
    }

    public ResultSet getGeneratedKeys() throws SQLException
    {
        try
        {
            // Reads keys from the cached statement, so it must follow executeUpdate(conn,
            // columnNames) before any reset or close; with no statement, the NullPointerException
            // is caught and wrapped in an SQLException.
            return m_stmt.getGeneratedKeys();
        }
        catch (Exception e)
        {
            throw new SQLException(e);
        }
    }

    public int executeUpdateAndCommit(Connection conn) throws SQLException
    {
        // Verify not in auto-commit mode.

        if (conn.getAutoCommit())
        {
            throw new IllegalStateException("Execute update and commit can only be done within a transaction.");
        }

        int updateCount;
        // Set only after the update returns, so the finally block commits a completed update and
        // rolls back on any exception.
        boolean success = false;

        try
        {
            createStatement(conn);

            updateCount = m_stmt.executeUpdate(m_processedSQL);
            m_usageCount++;

            success = true;

            return updateCount;
        }
        catch (Exception e)
        {
            throw new SQLException(e);
        }
        finally
        {
            // The commit or rollback runs on the caller's connection, and an error from either
            // propagates from here.
            if (success) conn.commit();
            else conn.rollback();
        }
    }

    private void createStatement(Connection conn) throws SQLException
    {
        // The connection is used only when no statement is cached; a later call with another
        // connection still runs on the first connection's statement.
        if (m_stmt == null)
        {
            try
            {
                m_stmt = conn.createStatement();
            }
            catch (Exception e)
            {
                throw new SQLException(e);
            }
        }
    }

    /**
     * Searches the SQL for a variable name and records the position in the data structure.
     */
    private void parseVariableNames()
    {
        int firstPossibleVar = m_sql.indexOf("$(");

        // If we do or do not need to parse based on the input string
        if (firstPossibleVar < 0)
        {
            // With no "$(" present, the raw SQL is usable as is and the placement list stays
            // empty.
            m_processedSQL = m_sql;
            return;
        }

        // We need to get the positions of all of the variables and reverse the order this is done in so we can
        // replace them in the correct order.  Replacing from front to back will invalidate the indices found
        // for the rest of the variables, thus messing up the parsing of the SQL.
        List<VariablePlacement> tempList = new ArrayList<>();

        // Temporary string used to scan the SQL query.
        StringBuilder buf = new StringBuilder(m_sql);

        // Scans the SQL for "$(name)" variable markers.
        for (int pos = firstPossibleVar; pos < buf.length() - 3; ++pos)
        {
            // The bound stops four characters before the end so that the look-ahead for '(' stays
            // in range; a last marker such as "$(a)" still starts inside that bound.
            char c = buf.charAt(pos);

            if (c == '$')
            {
                int startVar = pos;

                // The scan position moves past the '$'; the outer loop then resumes just after the
                // '(' rather than after the closing ')'.
                c = buf.charAt(++pos);

                if (c == '(')
                {
                    int endVar;

                    // Find the index of the last paren of the variable
                    for (endVar = pos + 1; endVar < buf.length(); ++endVar)
                    {
                        // When no ')' is found, the loop runs to the end and c holds a character
                        // other than ')', so no placement is added.
                        c = buf.charAt(endVar);

                        if (c == ')')
                            break;
                    }

                    //If we found a closing parenthesis, then everything after the '$(' should have been a variable name
                    if (c == ')')
                    {
                        // For "SELECT * FROM $(t) WHERE id=$(id)", this adds "t" at 14 and then
                        // "id" at 28.
                        tempList.add(new VariablePlacement(startVar, buf.substring(startVar + 2, endVar)));
                    }
                }
            }
        }

        // Save the variable placement information.
        for (int i = tempList.size() - 1; i >= 0; --i)
        {
            // Reversing the example gives [id at 28, t at 14], so replacing characters 28 to 33
            // first leaves position 14 unchanged.
            m_variablePlacement.add(tempList.get(i));
        }
    }

    /**
     * Closes and removes the statement.  A new statement is created on the next execution.
     */
    @Override
    public void close() throws SQLException
    {
        if (m_stmt != null)
        {
            try
            {
                m_stmt.close();
            }
            catch (Exception e)
            {
                throw new SQLException(e);
            }
        }

        m_stmt = null;
    }

    /**
     * Gets the number of times a statement has been executed.
     */
    public int getUsageCount()
    {
        return m_usageCount;
    }

    /**
     * Substitutes variables in the source string with what is in the map.  Variables not in the map will
     * not be substituted.  If we have no variable entries, skip doing the replacement and just use the source
     * string as the original and the new data.
     */
    private static String expandVariables(String source, List<VariablePlacement> variablePlacements, Map<String, String> vars)
    {
        String retVal = null;

        // A null source gives a null result whatever the placements or map hold.
        if (source == null)
            retVal = null;
        else if (variablePlacements.isEmpty())
            retVal = source;
        else
        {
            int index = 0;

            StringBuilder buf = new StringBuilder(source);

            // Replace each variable in the source string with its corresponding value.
            for (VariablePlacement placement : variablePlacements)
            {
                // Location of the variable in the source string; placements run back to front, so earlier
                // locations stay valid after each replacement.
                index = placement.beginIndex;
                String varName = placement.variableName;
                // A name the map lacks returns null, and its marker is left in the output as
                // "$(name)".
                String varValue = vars.get(varName);

                if (varValue != null)
                {
                    // The value is inserted as given, with no quoting or escaping.
                    buf.replace(index, index + placement.length, varValue);
                }
            }

            retVal = buf.toString();
        }

        return retVal;
    }

    static class VariablePlacement
    {
        // Position in the raw SQL string.  Its the start of the associated SQL variable preceded by a $(.
        public int beginIndex;
        // Length in number of characters of the whole "$(name)" marker.
        public int length;
        public String variableName;

        public VariablePlacement(int beginIndex, String variableName)
        {
            this.beginIndex = beginIndex;
            this.variableName = variableName;

            // The three extra characters are "$(" and ")", so the name "id" gives a length of 5.
            length = variableName.length() + 3;
        }
    }

}
