// Stand-in for the host's Nullable annotation: marks a value that may be null.
package org.renranex.code;

public @interface Nullable {
}
