package app.feed.parser.xml;

import android.content.Context;
import android.text.TextUtils;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * RSS 1.0 (root element rdf:RDF): channel title and image, and each item's title, link,
 * description, dc:date, dc:creator, rdf:about (as guid) and images.
 */
public class RdfFeedParser extends XmlFeedParser {

    public RdfFeedParser(Context context) {
        super(context);
    }

    @Override
    public boolean isRoot(XmlPullParser parser) {
        return "RDF".equals(parser.getName()) && NS_RDF.equals(parser.getNamespace());
    }

    @Override
    public List<FeedItem> readDocument(XmlPullParser parser, Feed feed) throws XmlPullParserException, IOException {
        List<FeedItem> items = new ArrayList<FeedItem>();
        String parent = null;
        int event = parser.next();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && NS_RSS1.equals(parser.getNamespace())) {
                String name = parser.getName();
                if (parser.getDepth() == 2) {
                    parent = name;
                }
                if (name.equals("item") && parser.getDepth() == 2) {
                    items.add(readItem(parser));
                } else if (name.equals("title") && parser.getDepth() == 3 && "channel".equals(parent)) {
                    String title = readText(parser).trim();
                    if (TextUtils.isEmpty(feed.getTitle())) {
                        feed.setTitle(title);
                    }
                } else if (name.equals("url") && parser.getDepth() == 3 && "image".equals(parent)) {
                    String url = readText(parser).trim();
                    if (TextUtils.isEmpty(feed.getImageLink())) {
                        feed.setImageLink(url);
                    }
                }
            }
            event = parser.next();
        }
        return items;
    }

    public FeedItem readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        FeedItem item = new FeedItem();
        List<String> images = new ArrayList<String>();
        StringBuilder content = new StringBuilder();
        item.setGuid(parser.getAttributeValue(NS_RDF, "about"));
        int depth = parser.getDepth();
        int event = parser.next();
        while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth) && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && !readExtension(parser, item, images, content)
                    && NS_RSS1.equals(parser.getNamespace())) {
                switch (parser.getName()) {
                    case "title":
                        item.setTitle(readText(parser).trim());
                        break;
                    case "link":
                        item.setLink(readText(parser).trim());
                        break;
                    case "description":
                        item.setDescription(readText(parser));
                        break;
                    default:
                        break;
                }
            }
            event = parser.next();
        }
        finishItem(item, images, content);
        return item;
    }
}
