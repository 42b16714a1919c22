package com.pelnevel.premium.plugin.youtube;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Representation entries of a DASH manifest: itag from its id, url from its BaseURL and
 * the content length from the url's "/clen/N" segment.
 */
public class DashManifestParser {
    private static final Pattern CLEN_PATTERN = Pattern.compile("/clen/(\\d+)");

    public static class DashRepresentation {
        public String url;
        public String itag;
        public String clen;
    }

    public List<DashRepresentation> parse(String xml) throws XmlPullParserException, IOException {
        List<DashRepresentation> list = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        DashRepresentation current = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if ("Representation".equals(parser.getName())) {
                    current = new DashRepresentation();
                    current.itag = parser.getAttributeValue(null, "id");
                } else if ("BaseURL".equals(parser.getName()) && current != null) {
                    current.url = parser.nextText().trim();
                    Matcher matcher = CLEN_PATTERN.matcher(current.url);
                    if (matcher.find()) {
                        current.clen = matcher.group(1);
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "Representation".equals(parser.getName())) {
                if (current != null && current.url != null) {
                    list.add(current);
                }
                current = null;
            }
        }
        return list;
    }
}
