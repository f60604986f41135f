/*
 * Stand-in for the database class of the detector's test-database library, which no registry
 * serves. It opens a real JDBC connection to a MariaDB server through the MariaDB driver.
 * Settings (system properties): db.host (default localhost), db.port (3306), db.user (fat) and
 * db.password (empty).
 */
package icecube.daq.db.domprodtest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class BasicDB {
    private final String dbName;

    public BasicDB(String dbName) {
        this.dbName = dbName;
    }

    public Connection getConnection() throws SQLException {
        String url = "jdbc:mariadb://" + System.getProperty("db.host", "localhost") + ":"
            + System.getProperty("db.port", "3306") + "/" + dbName;
        return DriverManager.getConnection(url, System.getProperty("db.user", "fat"),
            System.getProperty("db.password", ""));
    }
}
