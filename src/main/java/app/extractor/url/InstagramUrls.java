/*
 * Decides whether a URL belongs to Instagram by matching its parsed host against instagram.com or
 * ig.me, subdomains included.
 */
package app.extractor.url;

import android.net.Uri;
import android.text.TextUtils;

public class InstagramUrls {
  public static boolean isInstagramUrl(String url) {
    if (TextUtils.isEmpty(url)) {
      return false;
    } else {
      Uri uri = Uri.parse(url);
      String host = uri.getHost();
      return hostMatches("instagram.com", host) || hostMatches("ig.me", host);
    }
  }

  private static boolean hostMatches(String rootHost, String hostVal) {
    return !TextUtils.isEmpty(hostVal) && (hostVal.equals(rootHost) || hostVal.endsWith("." + rootHost));
  }
}
