// Stand-in for the host's JSON utilities: only the shared Gson instance the plug-in reads.
package org.renranex.dbeaver.model.data.json;

import com.google.gson.Gson;

public final class JSONUtils {
    public static final Gson GSON = new Gson();

    private JSONUtils() {
    }
}
