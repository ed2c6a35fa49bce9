/*
 * Wraps one header name and value as an Apache Header so HttpManager can hand header maps to
 * AsyncHttpClient.
 */
package app.http;

import org.apache.http.Header;
import org.apache.http.HeaderElement;

public class HeaderEntry implements Header {
    public String name, value;

    public HeaderEntry(String name, String value) {

        this.value = value;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public HeaderElement[] getElements() {
        return null;
    }
}
