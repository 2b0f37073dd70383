package app.core.service;

import java.util.Locale;

import app.core.model.forum.ForumModule;

/**
 * Addresses and keys of a forum module's server.
 */
public class ForumUrlBuilder {

    public String getPostsCacheUrl(ForumModule module) {
        return module.url + "/api/posts-cache";
    }

    /**
     * Names the forum a posts cache belongs to: the module url without scheme, lower case, with
     * every run of other characters than letters and digits as one '-'. E.g.
     * "http://localhost:8089/forum" gives "localhost-8089-forum".
     */
    public String getSearchUniqueKey(ForumModule module) {
        String url = module.url.toLowerCase(Locale.ROOT);
        int scheme = url.indexOf("://");
        if (scheme >= 0) {
            url = url.substring(scheme + 3);
        }
        return url.replaceAll("[^a-z0-9]+", "-");
    }
}
