// Stand-in for the host's execution exception.
package org.renranex.dbeaver.model.exec;

public class DBCException extends Exception {
    public DBCException(String message) {
        super(message);
    }

    public DBCException(String message, Throwable cause) {
        super(message, cause);
    }
}
