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
 * RSS 2.0 (root element rss): channel title and image, and each item's title, link, description,
 * pubDate, guid, author, enclosure, itunes:duration and images.
 */
public class RssFeedParser extends XmlFeedParser {

    public RssFeedParser(Context context) {
        super(context);
    }

    @Override
    public boolean isRoot(XmlPullParser parser) {
        return "rss".equals(parser.getName()) && TextUtils.isEmpty(parser.getNamespace());
    }

    @Override
    public List<FeedItem> readDocument(XmlPullParser parser, Feed feed) throws XmlPullParserException, IOException {
        List<FeedItem> items = new ArrayList<FeedItem>();
        boolean inImage = false;
        int event = parser.next();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                boolean plain = TextUtils.isEmpty(parser.getNamespace());
                if (plain && name.equals("item")) {
                    items.add(readItem(parser));
                } else if (plain && name.equals("title") && parser.getDepth() == 3) {
                    String title = readText(parser).trim();
                    if (TextUtils.isEmpty(feed.getTitle())) {
                        feed.setTitle(title);
                    }
                } else if (plain && name.equals("image") && parser.getDepth() == 3) {
                    inImage = true;
                } else if (plain && name.equals("url") && inImage) {
                    String url = readText(parser).trim();
                    if (TextUtils.isEmpty(feed.getImageLink())) {
                        feed.setImageLink(url);
                    }
                } else if (NS_ITUNES.equalsIgnoreCase(parser.getNamespace()) && name.equals("image") && parser.getDepth() == 3) {
                    if (TextUtils.isEmpty(feed.getImageLink())) {
                        feed.setImageLink(parser.getAttributeValue(null, "href"));
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "image".equals(parser.getName()) && parser.getDepth() == 3) {
                inImage = false;
            }
            event = parser.next();
        }
        return items;
    }

    public FeedItem readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        FeedItem item = new FeedItem();
        List<String> images = new ArrayList<String>();
        StringBuilder content = new StringBuilder();
        int depth = parser.getDepth();
        int event = parser.next();
        while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth) && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && !readExtension(parser, item, images, content)
                    && TextUtils.isEmpty(parser.getNamespace())) {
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
                    case "pubDate":
                        item.setPubDate(parseDate(readText(parser)));
                        break;
                    case "guid":
                        item.setGuid(readText(parser).trim());
                        break;
                    case "author":
                        item.setAuthor(readText(parser).trim());
                        break;
                    case "enclosure":
                        setEnclosure(item, images, parser.getAttributeValue(null, "url"),
                                parser.getAttributeValue(null, "type"), parser.getAttributeValue(null, "length"));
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
