package lib.http.request;

/**
 * Result callbacks of URL lookups.
 */
public class UrlExtractor {

    /**
     * onResult once per URL answered, then onFinish once.
     */
    public abstract static class Callback<T> {
        public abstract void onResult(T result);

        public abstract void onFinish();
    }
}
