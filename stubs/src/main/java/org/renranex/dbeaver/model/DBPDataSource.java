// Stand-in for the host's data source type: the host asks a data source for its services by type.
package org.renranex.dbeaver.model;

public interface DBPDataSource {
    /**
     * Returns the data source's implementation of the given type, or null if it has none.
     */
    <T> T getAdapter(Class<T> adapter);
}
