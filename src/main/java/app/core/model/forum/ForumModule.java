package app.core.model.forum;

import java.util.List;
import java.util.Map;

/**
 * A Forum module as the forum service sees it: the server base url and capability flags from the
 * module row's JsonData, the flattened forums, and topicsCache, the signed-in user's read marks
 * (topic id to the time it was last read, in ms; empty when signed out).
 */
public class ForumModule {
    public long moduleId;
    public String url;
    public boolean search;
    public boolean subscription;
    public boolean readOnly;
    /** True once a sign-in or stored credentials were accepted by the server. */
    public boolean loggedIn;
    public List<Forum> forums;
    public Map<String, Long> topicsCache;

    public boolean supportsSearch() {
        return search;
    }

    public boolean supportsSubscription() {
        return subscription;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
