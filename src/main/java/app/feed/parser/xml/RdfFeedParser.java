package app.feed.parser.xml;

import android.content.Context;

/**
 * RSS 1.0 (root element rdf:RDF): the RSS elements (title, link, description) in the RSS 1.0
 * namespace, rdf:about as the guid, dc:date and the other shared extensions.
 */
public class RdfFeedParser extends RssFeedParser {

    public RdfFeedParser(Context context) {
        super(context, NS_RDF, "RDF", NS_RSS1);
    }
}
