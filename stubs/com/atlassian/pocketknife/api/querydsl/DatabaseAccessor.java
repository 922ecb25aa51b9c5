// Stand-in for pocketknife's DatabaseAccessor: runs a callback in one transaction on a new JDBC connection to the
// host's database; on failure it rolls back, calls the OnRollback and rethrows (a checked cause wrapped).
package com.atlassian.pocketknife.api.querydsl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.function.Function;

public class DatabaseAccessor {
    private final String url;
    private final String user;
    private final String password;

    public DatabaseAccessor(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public interface OnRollback {
        void execute();
    }

    public <T> T run(Function<DatabaseConnection, T> callback, OnRollback onRollback) {
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            connection.setAutoCommit(false);
            try {
                T result = callback.apply(new DatabaseConnection(connection));
                connection.commit();
                return result;
            } catch (Exception e) {
                connection.rollback();
                onRollback.execute();
                throw e;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
