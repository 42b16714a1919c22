package app.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable description of one request. Defaults: redirects followed and a body limit of 1048576
 * bytes (1 MiB).
 */
public class HttpRequest {
    private String url;
    private String method;
    private String proxyGroup;
    private List<Header> headers = new ArrayList();
    private boolean followRedirection = true;
    private int maxBodySize = 1048576;
    private String data;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setProxyGroup(String proxyGroup) {
        this.proxyGroup = proxyGroup;
    }

    /**
     * Keeps the given list itself, so later addHeaders calls change the caller's list.
     */
    public void setHeaders(List<Header> headers) {
        this.headers = headers;
    }

    public void setFollowRedirection(boolean followRedirection) {
        this.followRedirection = followRedirection;
    }

    public void setMaxBodySize(int maxBodySize) {
        this.maxBodySize = maxBodySize;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void addHeaders(List<Header> headers) {
        this.headers.addAll(headers);
    }

    public String getUrl() {
        return this.url;
    }

    public String getMethod() {
        return this.method;
    }

    public String getProxyGroup() {
        return this.proxyGroup;
    }

    public List<Header> getHeaders() {
        return this.headers;
    }

    public boolean isFollowRedirection() {
        return this.followRedirection;
    }

    public int getMaxBodySize() {
        return this.maxBodySize;
    }

    public String getData() {
        return this.data;
    }

    @Override
    public String toString() {
        return "HttpRequest(proxyGroup=" + this.getProxyGroup() + ", method=" + this.getMethod() + ", url=" + this.getUrl()
                + ", headers=" + this.getHeaders() + ", followRedirection=" + this.isFollowRedirection()
                + ", maxBodySize=" + this.getMaxBodySize() + ", data=" + this.getData() + ")";
    }

    /**
     * Compares every field; header lists are compared with List.equals, and Header does not
     * override equals, so two requests are equal only if they share the same Header instances in
     * order.
     */
    public boolean equals(Object o) {
        if(o == this) {
            return true;
        } else if(!(o instanceof HttpRequest)) {
            return false;
        } else {
            HttpRequest other = (HttpRequest)o;
            if(!other.canEqual(this)) {
                return false;
            } else {
                String this$proxyGroup = this.getProxyGroup();
                String other$proxyGroup = other.getProxyGroup();
                if(this$proxyGroup == null) {
                    if(other$proxyGroup != null) {
                        return false;
                    }
                } else if(!this$proxyGroup.equals(other$proxyGroup)) {
                    return false;
                }

                String this$method = this.getMethod();
                String other$method = other.getMethod();
                if(this$method == null) {
                    if(other$method != null) {
                        return false;
                    }
                } else if(!this$method.equals(other$method)) {
                    return false;
                }

                String this$url = this.getUrl();
                String other$url = other.getUrl();
                if(this$url == null) {
                    if(other$url != null) {
                        return false;
                    }
                } else if(!this$url.equals(other$url)) {
                    return false;
                }

                List this$headers = this.getHeaders();
                List other$headers = other.getHeaders();
                if(this$headers == null) {
                    if(other$headers != null) {
                        return false;
                    }
                } else if(!this$headers.equals(other$headers)) {
                    return false;
                }

                if(this.isFollowRedirection() != other.isFollowRedirection()) {
                    return false;
                } else if(this.getMaxBodySize() != other.getMaxBodySize()) {
                    return false;
                } else {
                    String this$data = this.getData();
                    String other$data = other.getData();
                    if(this$data == null) {
                        if(other$data != null) {
                            return false;
                        }
                    } else if(!this$data.equals(other$data)) {
                        return false;
                    }

                    return true;
                }
            }
        }
    }

    /**
     * Lets a subclass refuse equality with the base class so equals stays symmetric.
     */
    public boolean canEqual(Object other) {
        return other instanceof HttpRequest;
    }

    /**
     * Uses the same fields as equals; 1231 and 1237 are the values Boolean.hashCode gives for true
     * and false.
     */
    public int hashCode() {
        byte result = 1;
        String $proxyGroup = this.getProxyGroup();
        int result1 = result * 31 + ($proxyGroup == null?0:$proxyGroup.hashCode());
        String $method = this.getMethod();
        result1 = result1 * 31 + ($method == null?0:$method.hashCode());
        String $url = this.getUrl();
        result1 = result1 * 31 + ($url == null?0:$url.hashCode());
        List $headers = this.getHeaders();
        result1 = result1 * 31 + ($headers == null?0:$headers.hashCode());
        result1 = result1 * 31 + (this.isFollowRedirection()?1231:1237);
        result1 = result1 * 31 + this.getMaxBodySize();
        String $data = this.getData();
        result1 = result1 * 31 + ($data == null?0:$data.hashCode());
        return result1;
    }
}
