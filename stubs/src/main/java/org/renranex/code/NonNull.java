// Stand-in for the host's NonNull annotation: marks a value that is never null.
package org.renranex.code;

public @interface NonNull {
}
