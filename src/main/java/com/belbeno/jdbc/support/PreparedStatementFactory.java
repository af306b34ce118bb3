package com.belbeno.jdbc.support;

import gnu.regexp.RE;
import gnu.regexp.REException;
import gnu.regexp.REMatch;
import gnu.regexp.RESyntax;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to help with preparing SQL and setting parameters.
 */
@Deprecated
public class PreparedStatementFactory implements Cloneable, AutoCloseable {
    /**
     * Constructor.
     * 
     * @param sql
     *            the SQL statement(s). Variable names are surrounded by
     *            $(...). Values for these named variables are given by
     *            invoking replaceVariables.
     *            Sub-expressions of the form :paramName will be bind
     *            variables. So statements like "SELECT col\\:name \n :
     *            col\\:value FROM table\\:name" will not have variable
     *            replacement. But "SELECT col:name : col:value FROM table" will
     *            have variable replacement.
     * @param statementName
     *            a (possibly) user defined name for this statement. Having a
     *            good name can help with debugging.
     */
    public PreparedStatementFactory(String statementName, String sql) {
        // Example: "SELECT * FROM $(tbl) WHERE id = :id" gives the parsed SQL "SELECT * FROM
        // $(tbl) WHERE id = ?", bindings ["id"], one variable, and a first variable at offset 14.
        m_name = statementName;
        m_sql = sql;
        m_params = new HashMap<String, Object>();
        m_nullParams = new HashMap<String, Integer>();
        // This order is required: parseVariableNames scans m_parsedSql, which is set only by
        // parseBindNames.
        parseBindNames();
        parseVariableNames();
    }
    
    @Override
    public PreparedStatementFactory clone() throws CloneNotSupportedException {
    	// The parsed SQL, bindings and variable positions are shared with the original. The
    	// parameter maps and statement are replaced, so the two never share values or a JDBC
    	// statement.
    	PreparedStatementFactory psf = (PreparedStatementFactory) super.clone();
    	psf.m_params = new HashMap<String, Object>();
    	psf.m_nullParams = new HashMap<String, Integer>();
    	psf.m_pStmt = null;
    	psf.m_metaData = null;
    	return psf;
    }
    
    /**
	 * Clear all state for the prepared statement.
	 */
    public void reset() {
        try {
            if (m_pStmt != null) {
                m_pStmt.close();
            }
        } catch (Exception e) {
            ms_logger.error("Could not close prepared statement " + m_name);
        }
        
        // After this the factory holds no SQL. setSQL must parse new SQL before the factory is
        // used again. The name and usage count are kept.
        m_sql = null;
        m_parsedSql = null;
        m_processedSQL = null;
        m_params.clear();
        m_nullParams.clear();
        m_pStmt = null;
        m_metaData = null;
        m_bindings = null;
        m_numVariableReplacements = 0;
    }

    public String getName() {
        return m_name;
    }

    /**
     * Return the original SQL with bind variables as named by the developer
     * (not the version with the bind variables replaced with '?'). Variables
     * surrounded by $(...) are still present in the String.
     * 
     * @return The original SQL passed into the constructor.
     */
    public String getStatement() {
        return m_sql;
    }

    /**
     * Returns the statement with variables replaced and in JDBC ready form
     * (bind variable names replaced with '?').
     * 
     * @return The processed SQL statement.
     */
    public String getProcessedStatement() {
        return m_processedSQL;
    }

    /**
     * Return an array of bind variable names.
     * 
     * @return Returns a non-null array of bind variable names referenced in
     *         this statement.
     */
    public String[] getBindings() {
        return m_bindings;
    }

    /**
     * Replaces the SQL with the given statement. A call to this method requires
     * a new call to {@link #replaceVariables(Map)} if the statement has any
     * variables.
     * 
     * @param sql
     *            the new SQL to replace the previous statement.
     */
    public void setSQL(String sql) {
    	// Closing the old statement first means no statement can still run the previous SQL.
    	reset();
    	m_sql = sql;
        parseBindNames();
        parseVariableNames();
    }

    /**
     * Replace variables as identified in the SQL statement (named in
     * $(varname) style) with the values from a map. A statement with no
     * variables can pass any Map since the values won't be used.
     * 
     * @param replacementVars A map of variable names and their substitute values. Null values will be replaced with empty strings
     */
    public void replaceVariables(Map<String, String> replacementVars) {
        try {
            if (m_pStmt != null) {
                m_pStmt.close();
            }
        } catch (Exception e) {
            ms_logger.error("Could not close prepared statement " + m_name);
        }
        m_pStmt = null;
        m_metaData = null;
        // Expansion always starts from the parsed SQL rather than the processed SQL, so each call
        // applies fresh values. When the SQL has no variables, the map is never read.
        m_processedSQL = expandVariables(m_parsedSql, m_firstVariableReplacement, 
                m_numVariableReplacements, replacementVars);
    }

    /**
     * Replace variables as identified in the SQL statement (named in $(varname)
     * style) with the values from a map. A statement with no variables can pass
     * any Map since the values won't be used. This assumes the replacement
     * vars are still part of the processed statement. It does not need to
     * reprocess the original SQL to expand the variables.
     * 
     * @param replacementVars A map of variable names and their substitute values.
     */
    public void replaceVariablesProcessedSQL(Map<String, String> replacementVars) {
    	try {
            if (m_pStmt != null) {
                m_pStmt.close();
            }
        } catch (Exception e) {
        }
        m_pStmt = null;
        m_metaData = null;
        
        // Only placeholders still left in the processed SQL can be filled here. Unlike
        // replaceVariables, a null value is not turned into an empty string, and String.replace
        // rejects it.
        for (Map.Entry<String, String> replacementVar : replacementVars.entrySet()) {
        	m_processedSQL = m_processedSQL.replace("$(" + replacementVar.getKey() + ")",
        			replacementVar.getValue());
        }
    }
    
    /**
     * Same as {@link #replaceVariables(Map)}, but for a single variable.
     * @param varName The name of the variable to replace.
     * @param varValue The value to replace the variable with.
     */
    public void replaceVariable(String varName, String varValue) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(varName, varValue);
        replaceVariables(map);
    }

    /**
     * Same as {@link #replaceVariablesProcessedSQL(Map)}, but for a single variable.
     * @param varName The name of the variable to replace.
     * @param varValue The value to replace the variable with.
     */
    public void replaceVariableProcessedSQL(String varName, String varValue) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(varName, varValue);
        replaceVariablesProcessedSQL(map);
    }
    
    /**
     * Store the parameter to use when creating the prepared statement. Override this method to provide extra processing
     * of a parameter before it is bound into this prepared statement.
     * @param pName
     * @param pValue
     */
    public void setParam(String pName, Object pValue) {
        // Storing null here counts as unset. Binding then looks for a type in the null map and
        // throws if there is none.
        m_params.put(pName, pValue);
    }

    /**
     * Clears the loaded parameters.  Useful for reusing a PreparedStatementFactory during batched updates.
     */
    public void clearParams() {
    	m_params.clear();
    	m_nullParams.clear();
    }
    
    /**
     * Convenience method for adding a paramter value that may be null.  If the parameter value is not null, then
     * setParam is called internally with the two values.  If the parameter value is null, then the provided SQL 
     * type in addition to the parameter name are stored so that these values can be bound into the corresponding 
     * PreparedStatement object.
     *  
     * @param pName
     * @param pValue
     * @param pType The SQL type used to describe this parameter. Corresponds to a constant in the java.sql.Types class.
     * 
     * @see java.sql.Types
     */
    public void setParam(String pName, Object pValue, int pType) {
    	if (pValue == null) {
    		setNullParam(pName, pType);
    	} else {
    		setParam(pName, pValue);
    	}
    }
    
    /**
     * Adds a paramter that will be bound as a NULL value in a PreparedStatement object.
     * 
     * @param pName
     * @param pType
     */
    public void setNullParam(String pName, int pType) {
    	m_nullParams.put(pName, Integer.valueOf(pType));
    }

    /**
     * Executes a query with a forward-only cursor.
     * 
     * @param conn An open database connection.
     * @return A ResultSet iterator over the results from the query.
     * @throws SQLException If an error occurs when executing the query.
     */
    public ResultSet executeQuery(Connection conn) throws SQLException {
    	return executeQuery(conn, false);
    }
    
    /**
     * Executes a query with an optionally scrollable cursor.
     * 
     * @param conn An open database connection.
     * @param scrollableResults If a scrollable cursor should be created.
     * @return A ResultSet iterator over the results from the query
     * @throws SQLException if an error occurs when executing the query.
     */
    public ResultSet executeQuery(Connection conn, boolean scrollableResults) throws SQLException {
    	prepareStatement(conn, scrollableResults);
        // The statement stays open and owned by this factory. Both parameter maps are emptied by
        // preparing, so each execution needs its values set again.
        return m_pStmt.executeQuery();
    }
    
    /**
     * Adds the parameters of the current statement to a new batch, or if the parameters are 
     * invalid, throws an exception.
     * 
     * @param conn An open database connection.
     * @throws SQLException If the parameters of the current statement are incorrect.
     */
    public void addBatch(Connection conn) throws SQLException {
    	// The first call prepares the statement and empties the maps after binding. Later calls
    	// bind from the maps without emptying them, so a value carries over to the next row unless
    	// it is overwritten or clearParams is called.
    	if (m_pStmt == null) {
    		prepareStatement(conn);
    	} else {
    		loadParams();
    	}
		m_pStmt.addBatch();
    }
    
    /**
     * Execute a batch of statements. This <tt>PreparedStatementFactory</tt> can then be used for 
     * future executions.
     * 
     * @return
     * @throws SQLException
     */
    public int[] executeBatch() throws SQLException {
    	if (m_pStmt == null) {
    		// Not handling the null case as an error, just returning an empty result...
    		return new int[]{};
    	}
    	
    	// The statement is closed and dropped afterwards, so the next addBatch prepares a new one.
    	// Without any addBatch call, the result is empty.
    	int[] batchUpdate = m_pStmt.executeBatch();
    	m_pStmt.clearBatch();
    	m_pStmt.close();
    	m_pStmt = null;
    	return batchUpdate;
    }
    
    /**
     * Executes a group of "UPDATE", "INSERT", or "DELETE" statements using the provided
     * <tt>Connection</tt> object.
     * 
     * @param conn An open database connection.
     * @return Either: number of affected rows, or 0 for SQL statements that return nothing.
     * @throws SQLException If an error occurs when executing the update.
     */
    public int executeUpdate(Connection conn) throws SQLException {
    	prepareStatement(conn);
        return m_pStmt.executeUpdate();
    }
        
    /**
     * Executes an update within the current transaction, committing on success
     * and rolling back on failure.
     */
    public int executeUpdateAndCommit(Connection conn) throws SQLException {
		// Auto-commit must be off so that the commit or rollback below settles the transaction.
		// Commit applies to everything pending on the connection, not only this update.
		if (conn.getAutoCommit()) {
			throw new IllegalStateException(
					"Execute update and commit can only be done within a transaction.");
		}

		// Success is recorded only after executeUpdate returns. Any failure, including a missing
		// parameter during binding, rolls back and still propagates.
		boolean success = false;
		try {
			prepareStatement(conn);
			int c =  m_pStmt.executeUpdate();
			success = true;
			return c;
		} finally {
			if (success) {
				conn.commit();
			} else {
				conn.rollback();
			}
		}
	}
    
    /**
     * Setup the result set.
     */
    private void prepareStatement(Connection conn) throws SQLException {
    	prepareStatement(conn, false);	
    }
    
    /**
     * Sets up the internal <tt>PreparedStatement</tt> object.
     * 
     * @param conn
     * @param scrollableResults
     * @throws SQLException
     */
    private void prepareStatement(Connection conn, boolean scrollableResults) throws SQLException {
        // A statement is reused only while it is open. Because its SQL is fixed, setSQL and
        // replaceVariables null it on every SQL change. When reusing, scrollableResults is not
        // consulted, so the cursor keeps the type it was first prepared with.
        if ((m_pStmt != null) && (!m_pStmt.isClosed())) {
            // We can re-use this prepared statement. Just need to clear out parameters
            // that may have been set the last time we executed this statement.
            m_pStmt.clearParameters();
        } else {
        	if (scrollableResults) {
        		m_pStmt = conn.prepareStatement(m_processedSQL, ResultSet.TYPE_SCROLL_INSENSITIVE,
        				ResultSet.CONCUR_READ_ONLY);
        	} else {
        		// Forward-only cursor with a fetch size, so the results can be streamed.
        		m_pStmt = conn.prepareStatement(m_processedSQL);
        		// 1000 rows are fetched per round trip.
        		m_pStmt.setFetchSize(DEFAULT_FETCH_SIZE);
        	}
        }

        // The metadata is read on every prepare and supplies the SQL type for each non-null value.
        m_metaData = m_pStmt.getParameterMetaData();
        
        loadParams();
        
        // The values are consumed by this execution.
        m_params.clear();
        m_nullParams.clear();
        // Counts prepares from executeQuery, executeUpdate and the first addBatch. Rows and batch
        // entries are not counted.
        m_usageCount++;
    }

    /**
     * Load the parameters on the prepared statement based on the variable names.
     * @throws SQLException
     */
    private void loadParams() throws SQLException {
    	if (m_metaData == null) {
            m_metaData = m_pStmt.getParameterMetaData();
        }
    	
        // Load parameters into the prepared statement
        for (int i = 0; i < m_bindings.length; ++i) {
            // Indexes are 1-based positions in m_bindings. A repeated name is bound at each of its
            // positions: "a = :x OR b = :x" gives ["x", "x"], bound at 1 and 2 from the same
            // value.
            String pName = m_bindings[i];
            int pIndex = i + 1;
            Object pValue = m_params.get(pName);
            
            // The non-null map is checked first, so a name present in both maps binds its non-null
            // value.
            if (pValue == null) {
            	// A value for this parameter is not set in the map containing non-null parameter values.  Search for
            	// the parameter in the null parameter map.
            	Integer pType = m_nullParams.get(pName);
            	if (pType == null) {
            		// The parameter is not present in either map, and this in an error to the developer.
            		throw new IllegalArgumentException("Query parameter '" + pName + "' was not specified for query '" +
            				m_name + "'.");
            	} else {
                    m_pStmt.setNull(pIndex, pType.intValue());
            	}
            } else {
                // With metadata, the driver converts the value to the reported type. Without it,
                // the type follows the value's Java class.
                if (m_metaData != null) {
                    int pType = m_metaData.getParameterType(pIndex);
                    m_pStmt.setObject(pIndex, pValue, pType);
                } else {
                    m_pStmt.setObject(pIndex, pValue);
                }
            }
        }
    }
    
    /**
     * Parse the bindings variables in the SQL query. Set m_parsedSql,
     * m_processedSQL, m_bindings.
     */
    private void parseBindNames() {
    	// The match takes one non-backslash character, the colon and the name. Example: "id=:id"
    	// matches "=:id", records "id", and writes "id=?".
    	RE re = null;
    	try {
    		// Match a bind variable ":name" that is not preceded by a backslash or by another colon,
    		// so a cast such as "x::int" stays as written. The match includes the preceding character.
    	    re = new RE("[^\\\\:]:(\\w+)", 0, RESyntax.RE_SYNTAX_PERL5);
    	} catch (REException e) {
    		throw new IllegalArgumentException(e.toString());
    	}
    	
        LinkedList<String> bindings = new LinkedList<String>();
        StringBuilder buf = new StringBuilder();

        int curIndex = 0;
        REMatch match = null;

        while ((match = re.getMatch(m_sql, curIndex)) != null) {
        	// Locate the ":" within the match, after the preceding character.
        	int indexOfBindingIndicator = match.toString().indexOf(":");
        	
        	// Get the binding value.
            bindings.add(match.toString(indexOfBindingIndicator));
            buf.append(m_sql.substring(curIndex, match.getStartIndex()));
            // The preceding character belongs to the match and must be copied back before the "?".
            buf.append(match.toString().substring(0, indexOfBindingIndicator));
            buf.append("?");  // always add question mark
            
            // Set the index from which we want to start the *next* substring.
            curIndex = match.getEndIndex();
        }

        buf.append(m_sql.substring(curIndex));

        // Unescape "\:" to ":".
        m_processedSQL = m_parsedSql = buf.toString().replace("\\:", ":");
        m_bindings = new String[bindings.size()];
        bindings.toArray(m_bindings);
    }

    /**
     * Parse variable names and cache the index they start at for future
     * substitutions.
     */
    private void parseVariableNames() {
        // The length means "no variables". expandVariables then starts past its loop bound and
        // changes nothing.
        m_firstVariableReplacement = m_parsedSql.length();
        m_numVariableReplacements = 0;
        boolean foundVariables = false;

        int firstPossibleVar = m_parsedSql.indexOf("$(");
        if (firstPossibleVar < 0) {
            return;
        }

        StringBuilder buf = new StringBuilder(m_parsedSql);
        int pos = firstPossibleVar;
        // Scanning stops once fewer than four characters remain, the length of the shortest
        // variable, such as "$(x)".
        while (pos < buf.length() - 3) {
            char c = buf.charAt(pos);

            if (c == '$') {
                int startVar = pos;

                // Look for an opening parenthesis
                pos++;
                c = buf.charAt(pos);

                if (c == '(') {
                    int endVar = pos + 1;

                    // Look for a closing parenthesis
                    while (endVar < buf.length()) {
                        c = buf.charAt(endVar);
                        if (c == ')') {
                            break;
                        }

                        endVar++;
                    }

                    // An unclosed "$(" is not counted. Example: "SELECT $(a) FROM $(b)" gives a
                    // first offset of 7 and a count of 2.
                    if (c == ')') {
                        if (!foundVariables) {
                            foundVariables = true;
                            m_firstVariableReplacement = startVar;
                        }
                        m_numVariableReplacements++;
                    }
                }
            }
                      
            pos++;
        }
    }
    
    @Override
	public void close() throws SQLException {
		// Only the statement is released. The parsed SQL and bindings are kept, so the next
		// execution prepares again.
		if (m_pStmt != null) {
			m_pStmt.close();
		}
		m_pStmt = null;
	}

	public int getUsageCount() {
    	return m_usageCount;
    }
    
    /**
     * Convert the source string replacing variables of the form $(myVar) with values from the
     * supplied Map.
     * 
     * @param source The source String containing variables to replace.
	 * @param firstVariableReplacement The index of the position of the first variable to replace
     * @param numberOfReplacements The number of replacements to perform
     * @param vars A Map with values for the variable placeholders.
     * @return The original String with all variables replaced.
     */
    private static String expandVariables(String source, int firstVariableReplacement,
    		int numberOfReplacements, Map<String, String> vars) {

        // After reset the parsed SQL is null, and the processed SQL then stays null.
        if (source == null) {
            return null;
        }

        int replacementsDone = 0;
        StringBuilder buf = new StringBuilder(source);
        
        // Start at the first position where we might have a variable
        int pos = firstVariableReplacement;
        while (pos < buf.length() - 3) {
            char c = buf.charAt(pos);

            if (c == '$') {
                int startVar = pos;

                // Look for an opening parenthesis
                pos++;
                c = buf.charAt(pos);

                if (c == '(') {
                    int endVar = pos + 1;

                    // Look for a closing parenthesis
                    while (endVar < buf.length()) {
                        c = buf.charAt(endVar);
                        if (c == ')') {
                            break;
                        }

                        endVar++;
                    }

                    if (c == ')') {
                        String varName = buf.substring(startVar + 2, endVar);
                        // A missing or null value becomes an empty string, which removes the
                        // placeholder.
                        Object varValue = vars.get(varName);
                        String value = "";

                        if (varValue != null) {
                            value = varValue.toString();
                        }

                        buf.replace(startVar, endVar + 1, value);
                        // Resumes past the inserted text, so values are never scanned for
                        // variables. Example: "FROM $(t) WHERE" with t = "users": pos becomes 5 +
                        // 5 - 1 = 9, and the next scan is at 10.
                        pos = startVar + value.length() - 1;
                        replacementsDone++;
                        
                        // Check if we've done all of our replacements.
                        if (replacementsDone == numberOfReplacements) {
                        	// Stops after the count found at parse time, so nothing after the last
                        	// counted variable is scanned.
                        	break;
                        }
                    }
                }
            }
            pos++;
        }

        return buf.toString();
    }
    
    /**
     * This is the name of the prepared statement (used for logging).
     */
    private final String m_name;

    /**
     * The SQL statement.
     */
    private String m_sql;

    /**
     * The SQL statement with bind variables replaced by '?'. Variables
     * surrounded by $(...) are still present.
     */
    private String m_parsedSql;
    
    /**
     * The SQL statement with variable and bind variable substitutions performed.
     */
    private String m_processedSQL;
    
    /**
     * The reusable prepared statement connected to a data source.
     */
    private PreparedStatement m_pStmt;
    
    /**
     * A map of parameter name-value pairs where the parameter value is not null.  This
     * map is used to store the values to bind into the SQL statement wrapped by the
     * PreparedStatement object.
     */
    private Map<String, Object> m_params;
    
    /**
     * A map of parameter name-value pairs where the parameter value is null.  This
     * map is used to store the values to bind into the SQL statement wrapped by the
     * PreparedStatement object.
     */
    private Map<String, Integer> m_nullParams;

    /**
     * A cached version of the meta data for parameters.
     */
    private ParameterMetaData m_metaData;
    
    /**
     * The number of variables that need replacing. If this is zero, no
     * variable substitution is required.
     */
    private int m_numVariableReplacements;

    /**
     * The start offset in the sql string where variable replacement can be
     * done.
     */
    private int m_firstVariableReplacement;

    /**
     * The bind variable names, in the order of their (?) markers in the
     * processed SQL.
     */
    private String[] m_bindings;

    /**
     * A count of the number of usages of this prepared statement.
     */
    private int m_usageCount; 
    
    /**
     * Fetch size set explicitly on the internal forward-only
     * <tt>PreparedStatement</tt> object.
     */
    private static final int DEFAULT_FETCH_SIZE = 1000;
    
    /** Logging for this class. */
    private static final Logger ms_logger = LoggerFactory.getLogger(PreparedStatementFactory.class);
}
