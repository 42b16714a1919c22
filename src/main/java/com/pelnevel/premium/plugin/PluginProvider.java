/*
 * Lazily builds the extractor wrapper, with a fixed ordered list of site extractors, and the
 * video/audio mux implementation. Each is built on first request and then reused. Both use
 * double-checked locking on static volatile fields, so concurrent first calls through one provider
 * share a single object.
 */
package com.pelnevel.premium.plugin;

import com.pelnevel.premium.plugin.interfaces.ExtendedExtractor;
import com.pelnevel.premium.plugin.interfaces.IExtractorWrapper;
import com.pelnevel.premium.plugin.interfaces.IPluginProvider;
import com.pelnevel.premium.plugin.interfaces.IVideoAudioMux;
import com.pelnevel.premium.plugin.sites.BundleSite;
import com.pelnevel.premium.plugin.sites.DailymotionExtractor;
import com.pelnevel.premium.plugin.sites.ExtraSite;
import com.pelnevel.premium.plugin.sites.Facebook;
import com.pelnevel.premium.plugin.sites.GeneralSite;
import com.pelnevel.premium.plugin.sites.IndiaMovieProExtractor;
import com.pelnevel.premium.plugin.sites.OkRuSite;
import com.pelnevel.premium.plugin.sites.HostAppSite;
import com.pelnevel.premium.plugin.sites.TikTokSite;
import com.pelnevel.premium.plugin.sites.TubeTamilSite;
import com.pelnevel.premium.plugin.sites.Youtube;

import java.util.LinkedList;
import java.util.List;

public class PluginProvider implements IPluginProvider {
  /**
   * volatile makes a fully constructed wrapper visible to threads that read the field outside the
   * synchronized block.
   */
  private static volatile IExtractorWrapper sExtractor;
  private static volatile IVideoAudioMux sVideoAudioMuxWrapper;

  @Override public IExtractorWrapper getExtractor() {
    if (sExtractor == null) {
      // The second null check inside the lock stops two threads that both saw null from each
      // building a wrapper through the same provider.
      synchronized (this) {
        if (sExtractor == null) {
          // This order is the lookup order of ExtractorWrapper.findSite; for example, a URL that
          // both Youtube and GeneralSite accept is handled by Youtube because it is added first.
          List<ExtendedExtractor> extractors = new LinkedList<>();
          Youtube youtube = new Youtube();
          DailymotionExtractor dailymotionExtractor = new DailymotionExtractor();
          extractors.add(youtube);
          extractors.add(new Facebook());
          extractors.add(dailymotionExtractor);
          extractors.add(new GeneralSite());
          extractors.add(new HostAppSite());
          extractors.add(new BundleSite());
          extractors.add(new ExtraSite());
          // TubeTamilSite receives the same Youtube and Dailymotion instances registered above, so
          // those extractor objects are shared rather than duplicated.
          extractors.add(new TubeTamilSite(youtube, dailymotionExtractor));
          extractors.add(new OkRuSite());
          extractors.add(new IndiaMovieProExtractor());
          extractors.add(new TikTokSite());
          sExtractor = new ExtractorWrapper(extractors);
        }
      }
    }
    return sExtractor;
  }

  @Override public IVideoAudioMux getVideoAudioMux() {
    if (sVideoAudioMuxWrapper == null) {
      synchronized (this) {
        if (sVideoAudioMuxWrapper == null) {
          sVideoAudioMuxWrapper = new VideoAudioMuxImpl();
        }
      }
    }
    return sVideoAudioMuxWrapper;
  }
}
