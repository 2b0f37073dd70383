package app.feed.parser.xml;

import android.content.Context;
import android.text.TextUtils;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Atom 1.0 (root element feed in the Atom namespace): feed title and logo, and each entry's
 * title, alternate link, summary or content, published or updated date, id, author name,
 * enclosure link, itunes:duration and images.
 */
public class AtomFeedParser extends XmlFeedParser {

    public AtomFeedParser(Context context) {
        super(context);
    }

    @Override
    public boolean isRoot(XmlPullParser parser) {
        return "feed".equals(parser.getName()) && NS_ATOM.equals(parser.getNamespace());
    }

    @Override
    public List<FeedItem> readDocument(XmlPullParser parser, Feed feed) throws XmlPullParserException, IOException {
        List<FeedItem> items = new ArrayList<FeedItem>();
        int event = parser.next();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && NS_ATOM.equals(parser.getNamespace())) {
                String name = parser.getName();
                if (name.equals("entry")) {
                    items.add(readEntry(parser));
                } else if (name.equals("title") && parser.getDepth() == 2) {
                    String title = readText(parser).trim();
                    if (TextUtils.isEmpty(feed.getTitle())) {
                        feed.setTitle(title);
                    }
                } else if ((name.equals("logo") || name.equals("icon")) && parser.getDepth() == 2) {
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

    public FeedItem readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        FeedItem item = new FeedItem();
        List<String> images = new ArrayList<String>();
        StringBuilder content = new StringBuilder();
        Date updated = null;
        String parent = "";
        int depth = parser.getDepth();
        int event = parser.next();
        while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth) && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && !readExtension(parser, item, images, content)
                    && NS_ATOM.equals(parser.getNamespace())) {
                // Entry children only, and an author's name one level deeper.
                if (parser.getDepth() == depth + 1) {
                    parent = parser.getName();
                }
                String name = parser.getDepth() == depth + 1 ? parent : parser.getDepth() == depth + 2 ? parent + "/" + parser.getName() : "";
                switch (name) {
                    case "title":
                        item.setTitle(readText(parser).trim());
                        break;
                    case "link":
                        String rel = parser.getAttributeValue(null, "rel");
                        String href = parser.getAttributeValue(null, "href");
                        if (rel == null || rel.equals("alternate")) {
                            if (item.getLink() == null) {
                                item.setLink(href);
                            }
                        } else if (rel.equals("enclosure")) {
                            setEnclosure(item, images, href, parser.getAttributeValue(null, "type"),
                                    parser.getAttributeValue(null, "length"));
                        }
                        break;
                    case "summary":
                        item.setDescription(readText(parser));
                        break;
                    case "content":
                        content.append(readText(parser));
                        break;
                    case "published":
                        item.setPubDate(parseDate(readText(parser)));
                        break;
                    case "updated":
                        updated = parseDate(readText(parser));
                        break;
                    case "id":
                        item.setGuid(readText(parser).trim());
                        break;
                    case "author/name":
                        if (item.getAuthor() == null) {
                            item.setAuthor(readText(parser).trim());
                        }
                        break;
                    default:
                        break;
                }
            }
            event = parser.next();
        }
        if (item.getPubDate() == null) {
            item.setPubDate(updated);
        }
        finishItem(item, images, content);
        return item;
    }
}
