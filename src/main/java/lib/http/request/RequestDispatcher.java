package lib.http.request;

import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs URL lookups in the background.
 */
public class RequestDispatcher {
    private static final RequestDispatcher INSTANCE = new RequestDispatcher();

    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService service = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "RequestDispatcher");
        thread.setDaemon(true);
        return thread;
    });

    public static RequestDispatcher getInstance() {
        return INSTANCE;
    }

    public void enqueue(SizeRequest request) {
        service.execute(() -> request.execute(client));
    }

    /**
     * Asks each URL for its size with a HEAD request: onResult(url, Content-Length) for every URL that
     * answers with a success and a length, then onFinish once. cancel() drops the URLs not yet asked and
     * finishes at once.
     */
    public static class SizeRequest {
        private final ArrayList<String> urls;
        private final UrlExtractor.Callback<Pair<String, Long>> callback;
        private final AtomicBoolean finished = new AtomicBoolean();
        private volatile boolean canceled;
        private volatile Call call;

        public SizeRequest(ArrayList<String> urls, UrlExtractor.Callback<Pair<String, Long>> callback) {
            this.urls = urls;
            this.callback = callback;
        }

        void execute(OkHttpClient client) {
            for (String url : urls) {
                if (canceled) {
                    break;
                }
                try {
                    call = client.newCall(new Request.Builder().url(url).head().build());
                    try (Response response = call.execute()) {
                        String length = response.header("Content-Length");
                        if (response.isSuccessful() && length != null && !canceled) {
                            callback.onResult(new Pair<>(url, Long.parseLong(length.trim())));
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    // this URL gets no size; the others are still asked
                }
            }
            finish();
        }

        public void cancel() {
            canceled = true;
            Call current = call;
            if (current != null) {
                current.cancel();
            }
            finish();
        }

        private void finish() {
            if (finished.compareAndSet(false, true)) {
                callback.onFinish();
            }
        }
    }
}
