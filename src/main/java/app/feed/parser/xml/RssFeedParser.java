package app.feed.parser.xml;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;

/**
 * RSS 2.0 (root element rss): each item's title, link, description, pubDate, guid, author,
 * enclosure and the shared extensions.
 */
public class RssFeedParser extends XmlFeedParser {

    public RssFeedParser(Context context) {
        this(context, "", "rss", "");
    }

    RssFeedParser(Context context, String rootNamespace, String root, String namespace) {
        super(context, rootNamespace, root, namespace, "item");
    }

    @Override
    public void readElement(XmlPullParser parser, FeedItem item, List<String> images, StringBuilder content)
            throws XmlPullParserException, IOException {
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
                setEnclosure(item, images, parser.getAttributeValue(null, "url"), parser.getAttributeValue(null, "type"),
                        parser.getAttributeValue(null, "length"));
                break;
            default:
                break;
        }
    }
}
