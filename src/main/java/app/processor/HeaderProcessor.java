/*
 * Builds the request header list for one download part. It starts with a Connection: Close header,
 * then adds the part's own headers, then each default header from HttpUtil.createHeaders whose
 * name the part does not already set.
 */
package app.processor;

import com.alvatix.video.videoextractor.model.DownloadPartInfo;

import app.http.Header;
import app.extractor.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * header processor
 */

public class HeaderProcessor extends Processor {
    private static List<Header> buildHeaders(ProcessorContext processorContext, DownloadPartInfo part) {
        List<Header> result = new ArrayList<>();
        List<Header> defaultHeaders = HttpUtil.createHeaders(null, "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1");
        result.add(new Header("Connection", "Close"));
        // With no header map the defaults are returned alone, without the Connection header added
        // above.
        if (part.getHeaders() == null) {
            return defaultHeaders;
        }
        for (Map.Entry<String, String> entry : part.getHeaders().entrySet()) {
            result.add(new Header(entry.getKey(), entry.getValue()));
        }
        for (Header defaultHeader : defaultHeaders) {
            if (!part.getHeaders().containsKey(defaultHeader.getName())) {
                result.add(defaultHeader);
            }
        }
        return result;
    }

    /**
     * Public entry point; the context argument is passed as null.
     */
    public static List<Header> buildHeaders(DownloadPartInfo part) {
        return buildHeaders(null, part);
    }
}
