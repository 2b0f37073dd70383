package app.feed.parser.xml;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;

/**
 * Atom 1.0 (root element feed in the Atom namespace): each entry's title, alternate link, summary
 * or content, published (else updated) date, id, author name, enclosure link and the shared extensions.
 */
public class AtomFeedParser extends XmlFeedParser {

    public AtomFeedParser(Context context) {
        super(context, NS_ATOM, "feed", NS_ATOM, "entry");
    }

    @Override
    public void readElement(XmlPullParser parser, FeedItem item, List<String> images, StringBuilder content)
            throws XmlPullParserException, IOException {
        switch (parser.getName()) {
            case "title":
                item.setTitle(readText(parser).trim());
                break;
            case "link":
                String rel = parser.getAttributeValue(null, "rel");
                String href = parser.getAttributeValue(null, "href");
                if ("enclosure".equals(rel)) {
                    setEnclosure(item, images, href, parser.getAttributeValue(null, "type"), parser.getAttributeValue(null, "length"));
                } else if ((rel == null || rel.equals("alternate")) && item.getLink() == null) {
                    item.setLink(href);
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
                if (item.getPubDate() == null) {
                    item.setPubDate(parseDate(readText(parser)));
                }
                break;
            case "author":
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String text = readText(parser).trim();
                    if (parser.getName().equals("name")) {
                        item.setAuthor(text);
                    }
                }
                break;
            case "id":
                item.setGuid(readText(parser).trim());
                break;
            default:
                break;
        }
    }
}
