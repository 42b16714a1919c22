// Stand-in for Glide's FutureTarget (see com.bumptech.glide.Glide): the pending result of a submitted load.
package com.bumptech.glide.request;

import java.util.concurrent.Future;

/**
 * This is only a Future, while Glide's FutureTarget also extends Target.
 */
public interface FutureTarget<R> extends Future<R> {
}
