/*
 * Flags Instagram pages for multi-select before passing the unchanged request down the chain.
 */
package app.extractor.chain;

import app.extract.core.ExtractRequest;
import app.extractor.url.InstagramUrls;

import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.PageContext;

public class InstagramMultiSelectExtractor implements ExtractorStep {
  @Override
  public ExtractResult process(ExtractorChain chain) throws Exception {
    ExtractRequest request = chain.request();
    PageContext context = request.getContext();
    if (InstagramUrls.isInstagramUrl(context.getUrl())) {
      // The flag is set on the shared PageContext, so later steps reading that context see it;
      // other URLs leave the extras untouched.
      context.putExtra("INSTAGRAM_MULTI_SELECT_ENABLED", true);
    }
    return chain.proceed(request);
  }
}
