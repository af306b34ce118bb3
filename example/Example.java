/*
 * Runs a small end-to-end tour of the library against the server named by the jdbc.* system
 * properties. A Spring context scanned from the config package supplies the DataSourceFactory,
 * which migrates one schema unit and returns a data source. The rest of the code works only
 * through that data source. One connection runs a named-bind insert twice, a named-bind select and
 * a plain count. The JDBC driver is unregistered last, after the try block has closed the
 * connection and the statement factories.
 */
import com.belbeno.jdbc.migration.SchemaMigrationUnit;
import com.belbeno.jdbc.support.JDBCDriverDestroyHook;
import com.belbeno.jdbc.support.PreparedStatementFactory;
import com.belbeno.jdbc.support.StatementFactory;
import com.belbeno.jdbc.support.config.DataSourceFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Migrates the schema "example" with the migrations in db/example, writes two notes and reads them back.
 * The jdbc.url, jdbc.username, jdbc.password and jdbc.driverClass system properties name the server.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        DataSource dataSource;
        // The data source is taken out while the context is open and is used after the context has
        // closed.
        try (AnnotationConfigApplicationContext context =
                new AnnotationConfigApplicationContext("com.belbeno.jdbc.support.config")) {
            dataSource = context.getBean(DataSourceFactory.class)
                .createDataSource(new SchemaMigrationUnit("example", "db/example"));
        }

        try (Connection connection = dataSource.getConnection();
                PreparedStatementFactory insert = new PreparedStatementFactory("insert note",
                    "INSERT INTO $(table) (body, author) VALUES (:body, :author)");
                PreparedStatementFactory select = new PreparedStatementFactory("select notes",
                    "SELECT id, body, author FROM $(table) WHERE id > :after ORDER BY id");
                StatementFactory count = new StatementFactory("count notes", "SELECT count(*) FROM $(table)")) {
            // Each factory has its own $(table) variable, so each one gets it set before it runs.
            insert.replaceVariable("table", "note");
            insert.setParam("body", "Written with named binds");
            insert.setParam("author", "example");
            insert.executeUpdate(connection);
            // Setting a name again replaces its earlier value, so the second insert reuses the
            // same statement text with new values.
            insert.setParam("body", "Written with a NULL author");
            // A null value is passed with an explicit SQL type.
            insert.setParam("author", null, Types.VARCHAR);
            insert.executeUpdate(connection);

            select.replaceVariable("table", "note");
            // An id bound at 0 selects every note with a positive id, in id order.
            select.setParam("after", 0);
            ResultSet notes = select.executeQuery(connection);
            while (notes.next()) {
                System.out.println("note " + notes.getInt("id") + ": " + notes.getString("body") + " (author "
                    + notes.getString("author") + ")");
            }

            count.replaceVariable("table", "note");
            ResultSet total = count.executeQuery(connection);
            // count(*) always yields exactly one row, but the cursor starts before it and must be
            // moved there first.
            total.next();
            System.out.println("notes in schema example: " + total.getInt(1));
        }

        // Only the driver whose class name matches jdbc.driverClass is taken out of DriverManager.
        new JDBCDriverDestroyHook(System.getProperty("jdbc.driverClass")).unregisterMainDriver();
    }
}
