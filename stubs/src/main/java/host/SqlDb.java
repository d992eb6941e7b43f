/*
 * Stand-in of the platform's database server: one in-memory H2 database that every route reaches.
 * Its T_HCDM_* tables are created from the schema file sql/hcdm_schema.sql of the class path when
 * it is first used after a reset. Statements run inside transactions (TX) are committed when the
 * outermost one closes, or rolled back when one of them was marked for rollback.
 */
package host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class SqlDb {

    private static Connection connection;
    private static int txDepth;
    private static boolean rollback;

    private SqlDb() {
    }

    /** The connection, opened (and the schema created) on first use. */
    public static Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:hcdm");
                try (Statement statement = connection.createStatement()) {
                    statement.execute("RUNSCRIPT FROM 'classpath:/sql/hcdm_schema.sql' CHARSET 'UTF-8'");
                }
                connection.setAutoCommit(txDepth == 0);
            } catch (SQLException e) {
                throw new IllegalStateException("cannot open the database", e);
            }
        }
        return connection;
    }

    /** A fresh run: the database is dropped (it lives while its connection is open). */
    static void reset() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        connection = null;
        txDepth = 0;
        rollback = false;
    }

    /** Runs a SQL script file (the runner's seed rows). */
    static void runScript(java.io.File script) {
        try (Statement statement = connection().createStatement()) {
            statement.execute("RUNSCRIPT FROM '" + script.getAbsolutePath().replace("'", "''") + "' CHARSET 'UTF-8'");
        } catch (SQLException e) {
            throw new IllegalStateException("cannot run " + script, e);
        }
    }

    /** Runs the statement (the runner's "sql"): prints each row of a query, else the rows changed. */
    static void print(String sql) {
        try (Statement statement = connection().createStatement()) {
            if (!statement.execute(sql)) {
                Out.print("sql: " + statement.getUpdateCount() + " rows");
                return;
            }
            try (ResultSet rows = statement.getResultSet()) {
                while (rows.next()) {
                    StringBuilder line = new StringBuilder("sql:");
                    for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                        line.append(' ').append(rows.getMetaData().getColumnLabel(i)).append('=').append(rows.getString(i));
                    }
                    Out.print(line.toString());
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    /** A transaction begins; one inside another joins it. */
    public static void begin() {
        txDepth++;
        if (txDepth == 1 && connection != null) {
            setAutoCommit(false);
        }
    }

    /** A transaction ends: the outermost commits, or rolls back when any of them was marked. */
    public static void end(boolean markedRollback) {
        rollback |= markedRollback;
        txDepth--;
        if (txDepth > 0) {
            return;
        }
        if (connection != null) {
            try {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            setAutoCommit(true);
        }
        rollback = false;
    }

    private static void setAutoCommit(boolean autoCommit) {
        try {
            connection.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
