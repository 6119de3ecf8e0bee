// Stand-in for the host's execution session: a session on a data source of any kind.
package org.renranex.dbeaver.model.exec;

public interface DBCSession {
}
