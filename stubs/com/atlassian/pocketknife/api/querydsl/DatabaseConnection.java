// Stand-in for pocketknife's DatabaseConnection: one JDBC connection, queried with querydsl-sql in the SQL
// dialect that querydsl's SQLTemplatesRegistry picks for the connected database.
package com.atlassian.pocketknife.api.querydsl;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.Configuration;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLTemplatesRegistry;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Only DatabaseAccessor.run can make one, as the constructor is package-private; the connection
 * closes when run returns, so every query must finish inside the callback.
 */
public class DatabaseConnection {
    private final Connection connection;
    private final Configuration configuration;

    DatabaseConnection(Connection connection) throws SQLException {
        this.connection = connection;
        this.configuration = new Configuration(new SQLTemplatesRegistry().getTemplates(connection.getMetaData()));
    }

    public Connection getJdbcConnection() {
        return connection;
    }

    public <T> SQLQuery<T> select(Expression<T> expression) {
        return new SQLQuery<Void>(connection, configuration).select(expression);
    }

    public SQLQuery<Tuple> select(Expression<?>... expressions) {
        return new SQLQuery<Void>(connection, configuration).select(expressions);
    }

    public SQLInsertClause insert(RelationalPath<?> table) {
        return new SQLInsertClause(connection, configuration, table);
    }

    public SQLUpdateClause update(RelationalPath<?> table) {
        return new SQLUpdateClause(connection, configuration, table);
    }
}
