// Stand-in for the host's JDBC session.
package org.renranex.dbeaver.model.exec.jdbc;

import java.sql.Connection;

import org.renranex.dbeaver.model.exec.DBCSession;

public interface JDBCSession extends DBCSession {
    /**
     * The JDBC connection the session runs on.
     */
    Connection getConnection();
}
