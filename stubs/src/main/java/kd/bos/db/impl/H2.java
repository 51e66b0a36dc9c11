// Stand-in for the platform's database: the one in-memory H2 database behind every DBRoute, its schema (schema.sql) and its connections.
package kd.bos.db.impl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.IOUtils;

import kd.bos.db.tx.TX;

public final class H2 {
    public static final String URL = "jdbc:h2:mem:fibd;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

    private static volatile boolean ready;

    private H2() {
    }

    // The current transaction's connection (closing it does nothing), or a new auto-commit one; callers close it.
    public static Connection connection() {
        Connection tx = TX.currentConnection();
        if (tx != null) {
            return (Connection) Proxy.newProxyInstance(H2.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("close")) {
                        return null;
                    }
                    try {
                        return method.invoke(tx, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        }
        try {
            return newConnection();
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the H2 database: " + e.getMessage(), e);
        }
    }

    // A fresh physical connection (schema created on first use).
    public static Connection newConnection() throws SQLException {
        Connection c = DriverManager.getConnection(URL);
        if (!ready) {
            synchronized (H2.class) {
                if (!ready) {
                    runSchema(c);
                    ready = true;
                }
            }
        }
        return c;
    }

    // Drops every table and runs schema.sql again.
    public static synchronized void reset() {
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
            s.execute("DROP ALL OBJECTS");
            runSchema(c);
            ready = true;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot reset the H2 database: " + e.getMessage(), e);
        }
    }

    private static void runSchema(Connection c) throws SQLException {
        String text = readSchema();
        try (Statement s = c.createStatement()) {
            for (String stmt : text.split(";")) {
                StringBuilder sb = new StringBuilder();
                for (String line : stmt.split("\r?\n")) {
                    if (!line.trim().startsWith("--")) {
                        sb.append(line).append('\n');
                    }
                }
                if (sb.toString().trim().length() > 0) {
                    s.execute(sb.toString());
                }
            }
        }
    }

    // schema.sql from the classpath, else from src/main/resources under the working directory.
    private static String readSchema() {
        try (InputStream in = H2.class.getClassLoader().getResourceAsStream("schema.sql")) {
            if (in != null) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
            Path p = Paths.get("src/main/resources/schema.sql");
            if (Files.exists(p)) {
                return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read schema.sql: " + e.getMessage(), e);
        }
        throw new IllegalStateException("schema.sql not found on the classpath");
    }
}
