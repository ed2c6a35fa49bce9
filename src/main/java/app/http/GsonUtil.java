package app.http;

import com.google.gson.Gson;

/**
 * The one Gson instance that response callbacks parse their results with.
 */
public class GsonUtil {
    /**
     * Gson instances are thread-safe, so callbacks on any thread can share this one.
     */
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
