/*
 * Mutable bag of request settings, filled through setters and read by an HttpExecutor. Value
 * equality, hashing and toString take in every field. canEqual gives a subclass a way to refuse
 * equality with its parent class.
 */
package app.http;

import java.util.ArrayList;
import java.util.List;

public class HttpRequest {
    private String url;
    private String method;
    private String proxyGroup;
    /**
     * Starts as an empty mutable list, so addHeaders works without a prior setHeaders. The raw
     * ArrayList leaves the element type unchecked.
     */
    private List<Header> headers = new ArrayList();
    private boolean followRedirection = true;
    /**
     * Defaults to 1048576, which is 1024 × 1024, and takes part in equals and hashCode like every
     * other field.
     */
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

    public void setHeaders(List<Header> headers) {
        // Stores the caller's list itself, so later changes to that list show up here. A null or
        // fixed-size list makes a later addHeaders call throw.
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
        // Returns the live list, and changing it changes hashCode. A request held in a hash-based
        // collection should not have its headers mutated.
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
        // Headers print through the default Object toString, since Header defines none.
        return "HttpRequest(proxyGroup=" + this.getProxyGroup() + ", method=" + this.getMethod() + ", url=" + this.getUrl()
                + ", headers=" + this.getHeaders() + ", followRedirection=" + this.isFollowRedirection()
                + ", maxBodySize=" + this.getMaxBodySize() + ", data=" + this.getData() + ")";
    }

    public boolean equals(Object o) {
        if(o == this) {
            return true;
        } else if(!(o instanceof HttpRequest)) {
            return false;
        } else {
            HttpRequest other = (HttpRequest)o;
            // Symmetry check: the other side must also accept this object, so a subclass whose
            // canEqual rejects plain HttpRequest is never equal to one.
            if(!other.canEqual(this)) {
                return false;
            } else {
                String thisProxyGroup = this.getProxyGroup();
                String otherProxyGroup = other.getProxyGroup();
                // Each reference field is compared null-safely: two nulls match, one null does
                // not.
                if(thisProxyGroup == null) {
                    if(otherProxyGroup != null) {
                        return false;
                    }
                } else if(!thisProxyGroup.equals(otherProxyGroup)) {
                    return false;
                }

                String thisMethod = this.getMethod();
                String otherMethod = other.getMethod();
                if(thisMethod == null) {
                    if(otherMethod != null) {
                        return false;
                    }
                } else if(!thisMethod.equals(otherMethod)) {
                    return false;
                }

                String thisUrl = this.getUrl();
                String otherUrl = other.getUrl();
                if(thisUrl == null) {
                    if(otherUrl != null) {
                        return false;
                    }
                } else if(!thisUrl.equals(otherUrl)) {
                    return false;
                }

                List thisHeaders = this.getHeaders();
                List otherHeaders = other.getHeaders();
                if(thisHeaders == null) {
                    if(otherHeaders != null) {
                        return false;
                    }
                } else if(!thisHeaders.equals(otherHeaders)) {
                    return false;
                }

                if(this.isFollowRedirection() != other.isFollowRedirection()) {
                    return false;
                } else if(this.getMaxBodySize() != other.getMaxBodySize()) {
                    return false;
                } else {
                    String thisData = this.getData();
                    String otherData = other.getData();
                    if(thisData == null) {
                        if(otherData != null) {
                            return false;
                        }
                    } else if(!thisData.equals(otherData)) {
                        return false;
                    }

                    return true;
                }
            }
        }
    }

    public boolean canEqual(Object other) {
        return other instanceof HttpRequest;
    }

    public int hashCode() {
        int result = 1;
        String proxyGroup = this.getProxyGroup();
        result = result * 31 + (proxyGroup == null?0:proxyGroup.hashCode());
        String method = this.getMethod();
        result = result * 31 + (method == null?0:method.hashCode());
        String url = this.getUrl();
        result = result * 31 + (url == null?0:url.hashCode());
        List headers = this.getHeaders();
        result = result * 31 + (headers == null?0:headers.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false. Fields are folded
        // in with the multiply-by-31 step, in the same order that equals compares them.
        result = result * 31 + (this.isFollowRedirection()?1231:1237);
        result = result * 31 + this.getMaxBodySize();
        String data = this.getData();
        result = result * 31 + (data == null?0:data.hashCode());
        return result;
    }
}
