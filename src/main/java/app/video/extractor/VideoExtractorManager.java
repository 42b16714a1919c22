/*
 * Runs video extraction through a singleton that init creates once and addExtractors fills with
 * UriFilter implementations. extract normalizes the URL, passes a ProcessorContext through the
 * interceptors, picks the first accepting extractor, runs extractWith, then passes the result
 * through the interceptors again. During extractWith the running thread holds a fresh
 * ExtractContext readable through getContext.
 */
package app.video.extractor;

import app.extractor.SiteFilter;
import app.extractor.util.DigestUtils;
import app.extractor.util.UrlUtils;
import app.http.HttpExecutor;
import app.processor.Processor;
import app.processor.ProcessorContext;

import com.alvatix.video.videoextractor.model.DetailPageRules;
import com.alvatix.video.videoextractor.model.SiteSupportRules;
import com.alvatix.video.videoextractor.model.VideoInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VideoExtractorManager{
  
  private static VideoExtractorManager instance;
  
  private ExtractErrorListener errorListener;
  private HttpExecutor httpExecutor;
  private List<UriFilter> extractors;
  
  private List<Processor> interceptors;
  /**
   * Per-thread, so extractions on different threads each see their own ExtractContext.
   */
  private ThreadLocal<ExtractContext> contextHolder;
  private Map<String, Object> store = new HashMap<String, Object>();
  private VideoExtractorManager(HttpExecutor httpExecutor, ExtractErrorListener errorListener){
    this.httpExecutor = httpExecutor;
    this.extractors = new ArrayList<UriFilter>();
    this.errorListener = errorListener;
    this.contextHolder = new ThreadLocal<ExtractContext>();
  }

  /**
   * Creates the shared instance; may be called only once.
   * @param httpExecutor
   * @param errorListener
   */
  public static void init(HttpExecutor httpExecutor,ExtractErrorListener errorListener) throws IOException,InvocationTargetException{
    if(httpExecutor==null){
      throw new IllegalArgumentException("httpExecutor cannot be null");
    }
    // A second init throws rather than replacing the instance; errorListener is not checked and
    // may be null.
    if(instance!=null){
      throw new IllegalStateException("cannot initialize twice");
    }
    instance = new VideoExtractorManager(httpExecutor,errorListener);
  }
  
  public static VideoExtractorManager getInstance(){
    return instance;
  }
  
  public ExtractErrorListener getErrorListener(){
    return this.errorListener;
  }
  
  public HttpExecutor getHttpExecutor(){
    return this.httpExecutor;
  }
  
  public DetailPageRules.SiteRules getSiteRules() {
    List<SiteSupportRules> rules = new ArrayList<SiteSupportRules>();
    ArrayList<UriFilter> extractorsCopy = new ArrayList<UriFilter>();
    extractorsCopy.addAll(this.extractors);
    Iterator<UriFilter> it = extractorsCopy.iterator();
    for(;it.hasNext();){
      UriFilter extractor = it.next();
      if (extractor instanceof SiteFilter) {
        SiteFilter siteFilter = (SiteFilter) extractor;

        // The host and each alias share one pattern list, so every alias gets the host's path
        // rules; extractors that are not SiteFilter contribute nothing.
        List<String> patterns = Arrays.asList(siteFilter.getPathPatterns());
        rules.add(new SiteSupportRules(siteFilter.getHost(), patterns));

        if (null != siteFilter.getAliases()) {

          for (String alias : siteFilter.getAliases()) {
            rules.add(new SiteSupportRules(alias, patterns));
          }
        }
      }
    }
    // The MD5 hex of the rules' string form travels with them, so the same rules in the same order
    // give the same digest.
    return new DetailPageRules.SiteRules(DigestUtils.md5Hex(rules.toString()), rules);
  }
  
  /**
   * Returns the first extractor in registration order whose accepts returns true, or null, in
   * which case extractWith throws; earlier registrations win on overlapping URIs.
   */
  public UriFilter findExtractor(URI uri){
    UriFilter uriFilter = null;
    Iterator<UriFilter> iterator = this.extractors.iterator();
    while (iterator.hasNext()){
      UriFilter candidate = iterator.next();
      if (candidate.accepts(uri)){
        uriFilter = candidate;
        break;
      }
    }
    return uriFilter;
  }

  /**
   * 注册过滤器
   * @param extractors
   */
  public void addExtractors(List<UriFilter> extractors){
    Iterator<UriFilter> newIterator = extractors.iterator();
    Iterator<UriFilter> existingIterator;
    while (newIterator.hasNext()) {
      UriFilter added = newIterator.next();
      existingIterator = this.extractors.iterator();
      while (existingIterator.hasNext()) {
        UriFilter existing = existingIterator.next();
        // Classes are compared exactly, and each new extractor is checked only against those
        // already registered; if any check fails, nothing is added.
        if (existing.getClass() == added.getClass()) {
          throw new IllegalArgumentException("duplicated extractor found");
        }
      }
    }
    // A new list is built and swapped in, so an iteration already running over the old list is
    // unaffected.
    ArrayList<UriFilter> merged = new ArrayList<UriFilter>();
    merged.addAll(this.extractors);
    merged.addAll(extractors);
    this.extractors = merged;
  }
  
  public VideoInfo extract(String url,Map<String, Object> params) throws VideoExtractorException,URISyntaxException,IOException{
    if(params==null){
      params = new HashMap();
    }
    ProcessorContext context = new ProcessorContext(UrlUtils.normalizeUrl(url.trim()), params, null);
    List<Processor> interceptors = this.interceptors;
    if (null != interceptors) {
      Iterator<Processor> iterator = interceptors.iterator();
      // First pass: afterProcess runs on each interceptor in order until one marks the context
      // handled; hasNext is checked at the top, so an empty list makes no call.
      do {
        if (!iterator.hasNext()) {
          break;
        }
        Processor processor= iterator.next();

        processor.afterProcess(context);

      }while(!context.isHandled());
    }

    if(context.getException()!=null){
      throw new VideoExtractorException("error before extraction",context.getException());
    }

    // The URI comes from the context's URL, not the url argument; a malformed one throws
    // URISyntaxException.
    URI uri = new URI(context.getUrl());
    UriFilter uriFilter = findExtractor(uri);
    context.setExtractor(uriFilter);

    VideoInfo videoInfo = extractWith(uri,context.getExtras(),context.getExtractor());

    context.setVideoInfo(videoInfo);
    // Clears the handled flag so the second pass is not cut short by the first pass's outcome.
    context.setHandled(false);


    if (null != interceptors) {
      Iterator<Processor> iterator = interceptors.iterator();

      while (iterator.hasNext()){
        Processor processor = iterator.next();
        // Second pass: beforeProcess runs on each interceptor until one marks the context handled.
        processor.beforeProcess(context);
        if(context.isHandled())
          break;
      }

    }

    if (null != context.getException()) {
      throw new VideoExtractorException("error after extraction", context.getException());
    }

    // Returns the context's VideoInfo rather than the local result, so an interceptor's
    // replacement is what the caller gets.
    return context.getVideoInfo();
  }
  
  public VideoInfo extractWith(URI uri, Map<String, Object> params, UriFilter extractor) throws VideoExtractorException, IOException {
    VideoInfo videoInfo;
    if (null != extractor) {
      ExtractContext extractContext = new ExtractContext();
      // The context exists only for this call; the finally block removes it even when reset or
      // extract throws, so a reused thread starts with none.
      setContext(extractContext);
      try {
        extractor.reset();
        videoInfo = extractor.extract(uri, params);
      } finally {
    	  setContext(null);
      }
    } else {
    	throw new VideoExtractorException("extractor not found");
    }
    return videoInfo;
  }

  public Map<String, Object> getStore(){
    return this.store;
  }

  public ExtractContext getContext(){
    return this.contextHolder.get();
  }

  /**
   * Passing null removes the thread-local entry instead of storing null.
   */
  private void setContext(ExtractContext extractContext){
    if (extractContext == null) {
      this.contextHolder.remove();
    } else {
      this.contextHolder.set(extractContext);
    }
  }
}
