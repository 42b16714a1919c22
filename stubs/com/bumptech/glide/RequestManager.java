package com.bumptech.glide;

/**
 * Stand-in for Glide's RequestManager (see Glide): starts bitmap requests.
 */
public class RequestManager {

    RequestManager() {
    }

    public RequestBuilder asBitmap() {
        return new RequestBuilder();
    }
}
