/*
 * Carries a status code, body, message and headers back from an HttpExecutor, with
 * case-insensitive header lookup and a status-range success check.
 */
package app.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HttpResponse {
    private int statusCode;
    private String body;
    private String message;
    private List<Header> headers;

    public HttpResponse(int statusCode) {
        this.statusCode = statusCode;
        // Headers start empty and grow only through addHeaders.
        this.headers = new ArrayList();
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addHeaders(List<Header> headers) {
        this.headers.addAll(headers);
    }

    public List<Header> getHeaders() {
        return this.headers;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getBody() {
        return this.body;
    }

    /**
     * Header names are matched ignoring case and the first match wins; returns null for a null
     * name or no match.
     */
    public String getHeader(String name) {
        if(name == null) {
            return null;
        } else {
            Iterator<Header> iterator = this.headers.iterator();

            Header h;
            do {
                if(!iterator.hasNext()) {
                    return null;
                }

                h = iterator.next();
            } while(!h.getName().equalsIgnoreCase(name));

            return h.getValue();
        }
    }

    /**
     * Counts 200 through 399 as success.
     */
    public boolean isSuccessful() {
        // For example, 302 gives true, while 199 and 404 give false.
        return this.statusCode >= 200 && this.statusCode < 400;
    }

    public void close(String reason) {
    }
}
