/*
 * Contract for sending an HttpRequest and returning its HttpResponse, or throwing IOException.
 */
package app.http;

import java.io.IOException;

public interface HttpExecutor {
    HttpResponse execute(HttpRequest request) throws IOException;
}
