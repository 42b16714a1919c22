/*
 * Extracts title, duration, thumbnail and download links from tweet pages and from amp.twimg.com
 * player pages. extractVideoInfo chooses a path by host. Amplify pages are read from meta tags.
 * Tweet pages are read from an embedded #init-data JSON block, or else from the REST API through a
 * TwitterApi subclass. API requests carry a guest token that is cached in the outer guestToken
 * field, fetched lazily on first use, and replaced at most once per fetch when the API reports a
 * handled error code. Each API media entry becomes one download per mp4 variant, per HLS stream,
 * or one from its media URL.
 */
package app.extractor;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;
import com.pelnevel.premium.plugin.utils.UrlExtensionUtil;

import app.video.extractor.VideoExtractorException;
import app.http.Header;
import app.extractor.util.DownloadInfos;
import app.extractor.util.DurationParser;
import app.extractor.util.HlsParser;
import app.extractor.util.HttpUtil;
import app.extractor.util.JsoupUtils;
import app.extractor.util.StringUtils;
import app.extractor.util.UrlUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class TwitterExtractor extends BaseExtractor {
  /**
   * Path of a tweet. Group 1 is the user and group 2 the numeric status id. Group 3 is an optional
   * single digit after /video or /photo, read as a 1-based media index.
   */
  private static final Pattern tweetPattern =
      Pattern.compile("/([^/]+)/status/(\\d+)(?:/(?:video|photo)(?:/(\\d))?)?");
  /**
   * Matches a status path followed by a one-letter query parameter with a numeric value, such as
   * "?s=20". Group 1 keeps the path without the query.
   */
  private static final Pattern statusUrlPattern = Pattern.compile(
      "(/[^/]+/status/\\d+)\\?.=\\d+"

  );
  /**
   * Group 1 is the id in an amplify page path.
   */
  private static final Pattern amplifyPattern = Pattern.compile("/v/([a-zA-Z0-9-]+)");
  private static Pattern tokenPattern =
      Pattern.compile("document.cookie\\s+=\\s+decodeURIComponent\\(\"gt=(\\d+);");
  /**
   * Captures a WIDTHxHEIGHT path segment of a variant URL for qualityLabel.
   */
  private static final Pattern resolutionPattern = Pattern.compile("\\/(\\d+x\\d+)\\/");
  /**
   * Searched for in IOException messages, so that a failed request is handled as a 403 and the
   * guest token is refreshed.
   */
  private static final Pattern forbiddenPattern = Pattern.compile("error status (403|٤٠٣) Forbidden");
  /**
   * StatusApi is the parser used to query media.
   */
  private final TwitterApi apiParser;
  /**
   * Shared by every API request. It is null until first needed, then reused until
   * fetchWithNewGuestToken replaces it.
   */
  private String guestToken = null;

  /**
   * Registers the mobile host with the tweet, amplify and query-suffixed status patterns, plus the
   * two alias hosts.
   */
  public TwitterExtractor() {
    super("mobile.twitter.com", tweetPattern.pattern(), amplifyPattern.pattern(),
        statusUrlPattern.pattern());
    new ConversationApi();
    apiParser = new StatusApi();
    super.setAliases("amp.twimg.com", "twitter.com");
  }

  /**
   * Reads the guest_token field of the activation response. A parse error, a missing field or an
   * empty token all end in a VideoExtractorException that includes the raw JSON.
   */
  private String parseGuestToken(String json) throws VideoExtractorException {
    String token = null;
    try {
      token = (new JSONObject(json)).getString("guest_token");
    } catch (Exception e) {
      // a missing token is reported below
    }

    if (token != null && !token.isEmpty()) {
      return token;
    } else {
      throw new VideoExtractorException("parseJsonGuestToken failed : " + json);
    }
  }

  /**
   * Caching the token lets successive API calls share one activation request.
   */
  private String getGuestToken() throws IOException, VideoExtractorException {
    if (this.guestToken == null)
      this.guestToken = this.fetchGuestToken();
    return this.guestToken;
  }

  private String fetchGuestToken() throws IOException, VideoExtractorException {
    return this.parseGuestToken(this.requestGuestToken());
  }

  /**
   * Asks the activation endpoint for a new guest token, sending the fixed mobile user-agent and
   * the bearer authorization header. The body is returned unparsed.
   */
  private String requestGuestToken() throws IOException {
    List<Header> headers = HttpUtil.createHeaders("", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1");
    headers.add(new Header("authorization", "Bearer <TWITTER_BEARER_TOKEN>"));
    return HttpUtil.fetch("https://api.twitter.com/1.1/guest/activate.json", headers, "");
  }

  @Override protected URI normalizeUri(URI uri) {
    Matcher matcher = statusUrlPattern.matcher(uri.toString());
    if (!matcher.find()) return uri;

    try {
      return new URI("https://mobile.twitter.com" + matcher.group(1)+"/video/1");
    } catch (URISyntaxException e) {
      return uri;
    }
  }

  @Override VideoInfo extractVideoInfo(final Document doc, Map<String, Object> extras) throws VideoExtractorException, IOException {
    VideoInfo videoInfo = new VideoInfo();
    final String path = UrlUtils.getPath(doc.location());
    // Amplify pages carry all their metadata in meta tags, so this path makes no API call.
    if (UrlUtils.getHost(doc.location()).equalsIgnoreCase("amp.twimg.com")) {
      Matcher matcher = amplifyPattern.matcher(path);
      if (!matcher.find()) {
        throw new VideoExtractorException("path not match");
      }

      String idFromUrl = matcher.group(1);
      String tag = JsoupUtils.selectAttr(doc, "meta[name=twitter:title]", "content").trim();

      // When an '@' appears after the start, the title is cut to begin there. For example, "Clip
      // by @bob" with id "ab1" gives "@bob_ab1".
      int indexOfAt = tag.indexOf('@');
      if (indexOfAt > 0) {
        tag = tag.substring(indexOfAt);
      }
      videoInfo.setTitle(tag + "_" + idFromUrl);
      // The duration tag may hold a fraction. It is parsed as a float and truncated, so "12.8"
      // becomes 12.
      videoInfo.setDuration(Float.valueOf(JsoupUtils.selectAttr(doc, "meta[name=twitter:amplify:content_duration_seconds]", "content")).intValue());
      videoInfo.setThumbnail(JsoupUtils.selectAttr(doc, "meta[name=twitter:image:src]", "content"));
      videoInfo.setDownloadInfoList(Collections.singletonList(DownloadInfos.create(JsoupUtils.selectAttr(doc, "meta[name=twitter:amplify:teaser_segments_stream]", "content"), doc.location())));
    } else {
      // With no index in the path, 0 means every media item is taken.
      int indexInTweet = 0;
      String tweetId = null;
      Matcher pathMatcher = tweetPattern.matcher(path);
      if (pathMatcher.find()) {
        final String range = pathMatcher.group(3);
        indexInTweet = (range != null) ? Integer.parseInt(range) : 0;
        final String user = pathMatcher.group(1);
        tweetId = pathMatcher.group(2);
        // Index 1 is named like a plain tweet. "/alice/status/42/video/1" gives "alice_42", while
        // "/photo/2" gives "alice_42_2".
        if (indexInTweet > 1) {
          videoInfo.setTitle(String.format("%s_%s_%d", user, tweetId, indexInTweet));
        } else {
          videoInfo.setTitle(String.format("%s_%s", user, tweetId));
        }
      }

      // The page-embedded state is preferred. The API is used only when that state is absent and a
      // tweet id was found; otherwise the result has at most a title and no download list.
      Element initDataNode = doc.select("#init-data").first();
      if (initDataNode != null) {
        String json = initDataNode.val();
        parseTweetJson(videoInfo, doc.location(), json, indexInTweet);
      } else if (StringUtils.isNotEmpty(tweetId)) {
        //fall back to the api
        parseApiResult(videoInfo, doc.location(), tweetId, indexInTweet);
      }
    }

    return videoInfo;
  }

  /**
   * Reads the tweet from state.tweet, or from state.tweetDetail.tweet in the other layout, then
   * takes its inline media details. Any JSON shape error becomes a VideoExtractorException without
   * the cause.
   */
  private void parseTweetJson(VideoInfo videoInfo, String tweetUrl, String jsonOrigin, int indexInTweet)
      throws VideoExtractorException {
    try {
      JSONObject json = new JSONObject(jsonOrigin);
      JSONObject state = json.getJSONObject("state");
      JSONObject tweet = state.optJSONObject("tweet");
      if (tweet == null) {
        //fall back to the tweetDetail layout
        JSONObject tweetDetail = state.getJSONObject("tweetDetail");
        tweet = tweetDetail.getJSONObject("tweet");
      }

      JSONObject mediaDetails = tweet.getJSONObject("inlineMedia").getJSONObject("mediaDetails");
      String duration = mediaDetails.optString("duration");
      if (StringUtils.isNotBlank(duration)) {
        videoInfo.setDuration(DurationParser.parseDuration(duration));
      }

      // Photo tweets yield at most one entry. It is the first photo, within the requested index,
      // whose permalinkUrl equals the page URL ignoring case. With no match the list stays empty.
      if (mediaDetails.has("photos")) {
        JSONArray photos = mediaDetails.getJSONArray("photos");
        List<DownloadInfo> downloadInfoList = new ArrayList<>();
        for (int i = 0; i < photos.length(); i++) {
          if (indexInTweet > 0 && (i + 1 != indexInTweet)) continue;
          JSONObject item = photos.getJSONObject(i);
          String permalinkUrl = item.getString("permalinkUrl");

          if (permalinkUrl.equalsIgnoreCase(tweetUrl)) {
            String imageUrl = item.getString("imageUrl");
            String extension = UrlExtensionUtil.getExtension(imageUrl);
            String tag = extension.toUpperCase();
            // With index 0 the label is the upper-cased extension with "_0" appended; with an
            // index it is the extension alone.
            downloadInfoList
                .add(DownloadInfos.create(indexInTweet == 0 ? tag + "_" + indexInTweet : tag,
                    extension, tweetUrl, imageUrl, 0));
            break;
          }
        }
        videoInfo.setDownloadInfoList(downloadInfoList);
      } else {
        // Without photos, the image is the thumbnail, and it is also the stream when no videoUrl
        // is present.
        videoInfo.setThumbnail(mediaDetails.getString("imageUrl"));
        final String imageUrl =
            mediaDetails.getString("imageUrl");
        String streamUrl = mediaDetails.has("videoUrl") ? mediaDetails.getString("videoUrl") : imageUrl;
        videoInfo.setDownloadInfoList(
            Collections.singletonList(DownloadInfos.create(streamUrl, tweetUrl)));
      }
    } catch (JSONException e) {
      throw new VideoExtractorException("parse resolve result failed");
    }
  }

  /**
   * Queries the single-status endpoint. It looks for media in the tweet itself, then in a quoted
   * tweet, then in a player card.
   */
  private class StatusApi extends TwitterApi {

    @Override
    protected JSONArray parseMediaArray(String response, String id) throws JSONException {
      JSONObject json = new JSONObject(response);
      try {
        return json
            .getJSONObject("extended_entities")
            .getJSONArray("media");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      try {
        return json
            .getJSONObject("quoted_status")
            .getJSONObject("extended_entities")
            .getJSONArray("media");
      } catch (JSONException innerException) {
        innerException.printStackTrace();
      }
      return buildMediaFromCard(json);
    }

    @Override
    protected String buildRequestUrl(String id) {
      String queryTweetUrl = "https://api.twitter.com/1.1/statuses/show.json?include_profile_interstitial_type=1&include_blocking=1&include_blocked_by=1&include_followed_by=1&include_want_retweets=1&skip_status=1&cards_platform=Web-12&include_cards=1&include_ext_alt_text=true&include_reply_count=1&tweet_mode=extended&trim_user=false&include_ext_media_color=true&id=%s";
      return String.format(queryTweetUrl, id);
    }

    /**
     * Wraps the card's binding values as a one-element media array, so parseApiResult can
     * recognise the entry by its player_hls_url key.
     */
    private JSONArray buildMediaFromCard(JSONObject json) throws JSONException {
      JSONObject bindingValues = json.getJSONObject("card")
          .getJSONObject("binding_values");

      // throws if the card has no hls stream
      bindingValues.getJSONObject("player_hls_url");

      JSONArray media = new JSONArray();
      media.put(bindingValues);

      return media;
    }
  }

  /**
   * Reads the media of tweet id from globalObjects.tweets of a conversation timeline.
   */
  private class ConversationApi extends TwitterApi {

    @Override
    protected JSONArray parseMediaArray(String response, String id) throws JSONException {
      JSONObject json = new JSONObject(response);

      JSONObject tweet = json
          .getJSONObject("globalObjects")
          .getJSONObject("tweets")
          .getJSONObject(id);

      return tweet
          .getJSONObject("extended_entities")
          .getJSONArray("media");
    }

    @Override
    protected String buildRequestUrl(String id) {
      String queryUrl =
          "https://api.twitter.com/2/timeline/conversation/%s.json?include_profile_interstitial_type=1&include_blocking=1&include_blocked_by=1&include_followed_by=1&include_want_retweets=1&skip_status=1&cards_platform=Web-12&include_cards=1&include_ext_alt_text=true&include_reply_count=1&tweet_mode=extended&include_entities=true&include_user_entities=true&include_ext_media_color=true&send_error_codes=true&count=20";
      return String.format(queryUrl, id);
    }
  }

  /**
   * Subclasses supply the request URL and the media parsing. This base class sends the request
   * with the guest token and turns handled error codes into a retry with a fresh token.
   */
  abstract class TwitterApi {

    /**
     * Set while a token-refresh retry runs, so that a second handled failure inside that retry
     * throws instead of recursing.
     */
    protected boolean requestInProgress = false;

    /**
     * Any parse failure here is rethrown as VideoExtractorException carrying the response.
     */
    private int parseErrorCode(String response) throws VideoExtractorException {
      try {
        JSONArray errors = new JSONObject(response).getJSONArray("errors");
        // Only the first error's code is used. An empty errors array also ends in the exception
        // below.
        return ((JSONObject) errors.get(0)).getInt("code");
      } catch (Exception e) {
        throw new VideoExtractorException(
            "parse api result failed, the json format not support to parse, please add the new rule to parse it: "
                + response, e);
      }
    }

    /**
     * Re-entry happens through fetchMediaArray, then handleStatusCode, then back here. If the
     * retry fails again with a handled code, this method sees the flag set and throws, so one
     * top-level call makes at most one token refresh.
     */
    private JSONArray fetchWithNewGuestToken(String id) throws VideoExtractorException, IOException {
      if (requestInProgress) {
        requestInProgress = false;
        throw new VideoExtractorException(
            "parse api result failed, do not multiple request guest token");
      }
      requestInProgress = true;
      try {
        // The new token replaces the shared cached one, so later requests from every path use it.
        guestToken = fetchGuestToken();
        return fetchMediaArray(id);
      } finally {
        requestInProgress = false;
      }
    }

    /**
     * Each request sends the fixed user-agent and bearer header, uses the URL as referer, and adds
     * the guest token, fetching one first if none is cached.
     */
    private String requestPage(String url) throws IOException, VideoExtractorException {
      List<Header> requestHeaders = HttpUtil.createHeaders(url,
          "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1");
      requestHeaders.add(new Header("authorization", "Bearer <TWITTER_BEARER_TOKEN>"));
      requestHeaders.add(new Header("referer", url));
      requestHeaders.add(new Header("x-guest-token", TwitterExtractor.this.getGuestToken()));
      return HttpUtil.fetch(url, requestHeaders);
    }

    JSONArray fetchMediaArray(String id) throws IOException, VideoExtractorException {
      String url = buildRequestUrl(id);
      String initialResponse;
      try {
        initialResponse = requestPage(url); //request with the cached guest token
      } catch (IOException e) {
        // A forbidden message is handled like error code 403. No body exists, so null is passed as
        // the response.
        if (e.getMessage() != null && forbiddenPattern.matcher(e.getMessage()).find()) {
          return handleStatusCode(403, id, null);
        } else {
          throw e;
        }
      }
      try {
        return parseMediaArray(initialResponse, id);
      } catch (JSONException e) {
        //error responses carry an errors array with a code
        int retCode = parseErrorCode(initialResponse);
        return handleStatusCode(retCode, id, initialResponse);
      }
    }

    private JSONArray handleStatusCode(int statusCode, String id, String response)
        throws IOException, VideoExtractorException {
      // Codes 200, 88 and 403 trigger a token refresh and retry. Any other code throws with the
      // response text.
      switch (statusCode) {
        case 200:
        case 88:
        case 403:
          return fetchWithNewGuestToken(id);
        default:
          throw new VideoExtractorException(statusCode
              + " not support to handle, please add the new method to handle it. " + response);
      }
    }

    protected abstract JSONArray parseMediaArray(String response, String id) throws JSONException;

    protected abstract String buildRequestUrl(String id);
  }

  /**
   * Reads fieldName.string_value from card binding values. It returns null when either level is
   * missing.
   */
  private static String getStringValue(JSONObject json, String fieldName) {
    try {
      final JSONObject field = json
          .getJSONObject(fieldName);
      return field.getString("string_value");
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Fills the duration only when nothing has set it yet, converting milliseconds by integer
   * division, so 12500 becomes 12. Without video_info the duration is left unchanged.
   */
  private void applyDuration(VideoInfo videoInfo, JSONObject response) throws JSONException {
    if (videoInfo.getDuration() == 0 && response.has("video_info")) {
      videoInfo.setDuration(response.getJSONObject("video_info").optInt("duration_millis", 0) / 1000);
    }
  }

  /**
   * Fetches the media array for the tweet id and builds the download entries. targetIndex is
   * 1-based, and 0 takes every item.
   */
  private void parseApiResult(VideoInfo videoInfo, String tweetUrl, String id, int targetIndex) throws IOException, VideoExtractorException {
    List<DownloadInfo> downloadInfoList = new ArrayList<>();
    try {
      final JSONArray media = apiParser.fetchMediaArray(id);
      for (int i = 0; i < media.length(); i++) {
        if (targetIndex > 0 && (i + 1 != targetIndex)) continue;//only the requested item
        JSONObject json = media.getJSONObject(i);
        // Card entries carry player_hls_url, while media entities instead carry media_url and
        // type.
        if (json.optJSONObject("player_hls_url") != null) {
          applyHlsStreams(videoInfo, json, downloadInfoList);
        } else {
          final String mediaUrl = extractMediaUrl(videoInfo, json);
          applyDuration(videoInfo, json);
          // Types other than video give one entry built from media_url.
          final String type = json.getString("type");
          if (type.equals("video")) {
            addVariantStreams(downloadInfoList, json, tweetUrl);
          } else {
            addStream(downloadInfoList, mediaUrl, tweetUrl);
          }
        }
      }
    } catch (JSONException e) {
      throw new VideoExtractorException("parse api result failed: ", e);
    }

    videoInfo.setDownloadInfoList(downloadInfoList);
  }

  /**
   * When the HLS playlist yields null, nothing is added and the card metadata is skipped as well.
   */
  private static void applyHlsStreams(VideoInfo videoInfo, JSONObject json, List<DownloadInfo> downloadInfoList) throws IOException {
    String playerUrl = getStringValue(json, "player_hls_url");
    List<DownloadInfo> hlsStreams = HlsParser.parse(playerUrl);
    if (hlsStreams == null) {
      return;
    }
    downloadInfoList.addAll(hlsStreams);

    // Thumbnail, title and duration from the card fill only values that are still empty or zero,
    // so values taken from the tweet path win.
    String mediaUrl = getImageValueUrl(json, "player_image_small");
    if (StringUtils.isEmpty(videoInfo.getThumbnail()) && !StringUtils.isEmpty(mediaUrl)) {
      videoInfo.setThumbnail(mediaUrl);
    }
    mediaUrl = getStringValue(json, "title");
    if (StringUtils.isEmpty(videoInfo.getTitle()) && !StringUtils.isEmpty(mediaUrl)) {
      videoInfo.setTitle(mediaUrl);
    }
    final String duration = getStringValue(json, "content_duration_seconds");
    if (videoInfo.getDuration() == 0 && !StringUtils.isEmpty(duration)) {
      // content_duration_seconds must be an integer string; a fractional value throws
      // NumberFormatException.
      videoInfo.setDuration(Integer.valueOf(duration).intValue());
    }
  }

  private static String getImageValueUrl(JSONObject json, String fieldName) {
    try {
      return json
              .getJSONObject(fieldName)
              .getJSONObject("image_value").getString("url");
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Only the first item processed sets the thumbnail, because later items find it already filled.
   */
  private String extractMediaUrl(VideoInfo videoInfo, JSONObject json) throws JSONException {
    String mediaUrl = json.getString("media_url");
    if (StringUtils.isEmpty(videoInfo.getThumbnail())) {
      videoInfo.setThumbnail(mediaUrl);
    }
    return mediaUrl;
  }

  /**
   * Adds one entry per variant whose content type is video/mp4; all other variants are skipped.
   */
  private void addVariantStreams(List<DownloadInfo> downloadInfoList, JSONObject json,
                                 String tweetUrl) throws JSONException {
    JSONArray variants = json
        .getJSONObject("video_info")
        .getJSONArray("variants");

    for (int i = 0; i < variants.length(); i++) {
      JSONObject variant = variants.getJSONObject(i);
      String contentType = variant.getString("content_type");
      if (contentType.equals("video/mp4")) {
        String url = variant.getString("url");
        String fmtAlias = UrlExtensionUtil.getExtension(url);
        DownloadInfo downloadInfo =
            DownloadInfos.create(qualityLabel(fmtAlias, url),
                fmtAlias, url, tweetUrl);
        downloadInfoList.add(downloadInfo);
      }
    }
  }

  /**
   * Labels a variant by the shorter side of its resolution, so both "/1280x720/" and "/720x1280/"
   * give "720P". URLs without such a segment fall back to the upper-cased tag.
   */
  private String qualityLabel(String tag, String videoUrl) {
    Matcher m = resolutionPattern.matcher(videoUrl);
    if (m.find()) {
      String resolutionString = m.group(1);
      String[] resolutions = resolutionString.split("x");
      if (resolutions.length >= 2) {
        int width = Integer.valueOf(resolutions[0]);
        int height = Integer.valueOf(resolutions[1]);
        int min = Math.min(width, height);
        return min + "P";
      }
    }
    return tag.toUpperCase();
  }

  private void addStream(List<DownloadInfo> downloadInfoList, String mediaUrl, String tweetUrl) {
    downloadInfoList.add(DownloadInfos.create(mediaUrl, tweetUrl));
  }
}
