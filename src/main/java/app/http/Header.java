/*
 * Holds one header name and value set at construction; without an equals override, instances
 * compare by identity.
 */
package app.http;

public class Header {
    private String name;
    private String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
