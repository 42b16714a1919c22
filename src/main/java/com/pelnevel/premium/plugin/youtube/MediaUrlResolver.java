package com.pelnevel.premium.plugin.youtube;

import java.util.List;
import java.util.concurrent.ExecutionException;

public interface MediaUrlResolver {
    /**
     * Returns resolved streams for the given video and tags; resolution failures surface as
     * ExecutionException.
     */
    List<CachedValueObservable> resolveStreams(String videoId, List<String> iTags) throws ExecutionException;
}
