// Stand-in for Glide's RequestManager (see Glide): starts bitmap requests.
package com.bumptech.glide;

public class RequestManager {

    RequestManager() {
    }

    public RequestBuilder asBitmap() {
        return new RequestBuilder();
    }
}
