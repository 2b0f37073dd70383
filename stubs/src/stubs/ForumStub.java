/*
 * Keeps one shared in-memory forum, seeded an hour in the past, and answers every call while
 * holding the lock on topics, so credential checks, listings and changes never interleave. api
 * picks the call and lets authenticate, me and named settle the user; lists come from where, which
 * filters and sorts by last post, then page.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The forum part of the stand-in server (see StubServer). Its data is built in code at start and
 * kept in memory; every answer is computed from it per request, and sign-in, new topics and
 * subscriptions change it.
 *
 * Base url: http://localhost:8089/forum (the Forum module's JsonData "url"). Users: alice/secret,
 * bob/hunter2, carol/letmein; requests that need a user carry HTTP basic auth.
 *
 * Forum tree: category c1 "General" (f1 "News Talk": 2 sticky, 1 announcement and 31 plain
 * topics; f2 "Help" with sub-forums f21 "Getting Started" and f22 "Troubleshooting"), category c2
 * "Community" (f3 "Off Topic" with a struck and a closed topic; f4 "Website", whose url is the web
 * address /forum/web; f5 "Archive", locked). alice follows f2, f21 and two topics.
 *
 * Calls under /forum/api/ (JSON objects with "succeeded"; a refusal has an HTTP error status and
 * "errorMessage"): GET forums (the tree), topics?forum&amp;page&amp;size&amp;mode (TOP sticky, ANN
 * announcements, "" the others), posts-cache?key, read-state, subscribed-topics, subscribed-forums,
 * participated[?user|userId], unread, timeline, started-by?user|userId, replied-by?user|userId,
 * search?q; POST subscribe?topic, unsubscribe?topic, sign-in, new-topic (forum, subject, body).
 * Pages count from 0, size 20 by default; lists are ordered by latest post, newest first.
 * The app hands /forum/topic/{id} and /forum/web to the browser only; they are not served.
 */
public class ForumStub {
    static final long HOUR = 3600_000L;

    static class User {
        String id, login, password, name, displayName;
        Set<String> topics = new LinkedHashSet<>(), forums = new LinkedHashSet<>();
        Map<String, Long> read = new HashMap<>();
    }

    static class Node {
        String id, title, url;
        boolean isCategory, locked;
        Node parent;
        List<Node> children = new ArrayList<>();
    }

    static class Post {
        User author;
        long time;
        String body;
    }

    static class TopicData {
        String id, title;
        Node forum;
        boolean sticky, announcement, closed, struck;
        int views;
        List<Post> posts = new ArrayList<>();

        long last() {
            return posts.get(posts.size() - 1).time;
        }
    }

    /** A refused request: its HTTP status and message. */
    static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final Gson gson = new Gson();
    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Node> forums = new LinkedHashMap<>();
    static final List<Node> roots = new ArrayList<>();
    static final List<TopicData> topics = new ArrayList<>();

    public static void register(HttpServer server) {
        synchronized (topics) {
            if (users.isEmpty()) {
                seed(System.currentTimeMillis() - HOUR);
            }
        }
        server.createContext("/forum/", ForumStub::handle);
    }

    static void seed(long t) {
        User alice = user("1", "alice", "secret", "Alice Banda", "alice_b");
        User bob = user("2", "bob", "hunter2", null, "Bobby");
        User carol = user("3", "carol", "letmein", null, null);
        User[] all = {alice, bob, carol};
        Node general = forum(null, "c1", "General", true);
        Node news = forum(general, "f1", "News Talk", false);
        Node help = forum(general, "f2", "Help", false);
        Node starting = forum(help, "f21", "Getting Started", false);
        Node trouble = forum(help, "f22", "Troubleshooting", false);
        Node community = forum(null, "c2", "Community", true);
        Node off = forum(community, "f3", "Off Topic", false);
        forum(community, "f4", "Website", false).url = "/forum/web";
        Node archive = forum(community, "f5", "Archive", false);
        archive.locked = true;

        topic(news, "Forum rules", alice, t - 200 * HOUR, 2, all).sticky = true;
        topic(news, "How to post a story tip", bob, t - 150 * HOUR, 1, all).sticky = true;
        topic(news, "New election coverage section", alice, t - 2 * HOUR, 0, all).announcement = true;
        for (int i = 1; i <= 31; i++) {
            topic(news, "News story " + i, all[i % 3], t - i * 3 * HOUR, i == 31 ? 12 : i % 4, all);
        }
        topic(help, "Where do I start?", bob, t - 20 * HOUR, 2, all);
        topic(help, "Which forum for app questions?", carol, t - 30 * HOUR, 1, all);
        topic(starting, "Creating an account", alice, t - 5 * HOUR, 2, all);
        topic(starting, "Setting up notifications", bob, t - 6 * HOUR, 1, all);
        topic(trouble, "App does not refresh", carol, t - 7 * HOUR, 3, all);
        TopicData music = topic(off, "Favourite local music", bob, t - 9 * HOUR, 3, all);
        topic(off, "Weekend football results", carol, t - 10 * HOUR, 2, all);
        topic(off, "Spam message", carol, t - 11 * HOUR, 0, all).struck = true;
        topic(off, "Old lunch thread", alice, t - 12 * HOUR, 1, all).closed = true;
        topic(archive, "2020 archive", bob, t - 300 * HOUR, 0, all);

        for (TopicData topic : topics) {
            if (topic.forum == starting || topic.forum == off || (topic.forum == news && Integer.parseInt(topic.id) % 2 == 0)) {
                alice.read.put(topic.id, topic.last());
            }
        }
        alice.topics.add("4");
        alice.topics.add(music.id);
        alice.forums.add(help.id);
        alice.forums.add(starting.id);
        bob.topics.add(music.id);
    }

    static User user(String id, String login, String password, String name, String displayName) {
        User user = new User();
        user.id = id;
        user.login = login;
        user.password = password;
        user.name = name;
        user.displayName = displayName;
        users.put(login, user);
        return user;
    }

    static Node forum(Node parent, String id, String title, boolean isCategory) {
        Node node = new Node();
        node.id = id;
        node.title = title;
        node.isCategory = isCategory;
        node.parent = parent;
        (parent == null ? roots : parent.children).add(node);
        forums.put(id, node);
        return node;
    }

    /** A topic started by author at start, with replies a quarter hour apart by the users in turn. */
    static TopicData topic(Node forum, String title, User author, long start, int replies, User[] all) {
        TopicData topic = new TopicData();
        topic.id = String.valueOf(topics.size() + 1);
        topic.forum = forum;
        topic.title = title;
        topic.views = 10 + title.length() * 7 % 90;
        addPost(topic, author, start, "Opening post of \"" + title + "\" by " + author.login + ".");
        for (int i = 0; i < replies; i++) {
            User replier = all[(topics.size() + i + 2) % all.length];
            addPost(topic, replier, start + (i + 1) * HOUR / 4, "Reply " + (i + 1) + " by " + replier.login + ".");
        }
        topics.add(topic);
        return topic;
    }

    static void addPost(TopicData topic, User author, long time, String body) {
        Post post = new Post();
        post.author = author;
        post.time = time;
        post.body = body;
        topic.posts.add(post);
    }

    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            // The body is read as URL-encoded form fields whatever its Content-Type, and the
            // method is never checked, so the POST calls also answer GET; a body field overrides a
            // query field of the same name.
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            String path = exchange.getRequestURI().getPath();
            synchronized (topics) {
                if (path.startsWith("/forum/api/")) {
                    Map<String, Object> answer = api(exchange, path.substring(11), params);
                    answer.put("succeeded", true);
                    body = gson.toJson(answer);
                } else {
                    throw new Refusal(404, "Not found: " + path);
                }
            }
        } catch (RuntimeException ex) {
            status = ex instanceof Refusal ? ((Refusal) ex).status : 500;
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("succeeded", false);
            answer.put("errorMessage", ex instanceof Refusal ? ex.getMessage() : "Server error: " + ex);
            body = gson.toJson(answer);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, Object> api(HttpExchange exchange, String call, Map<String, String> params) {
        Map<String, Object> answer = new LinkedHashMap<>();
        // Open calls ignore bad credentials; the others refuse them (me()).
        Refusal bad = null;
        User user = null;
        try {
            user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (Refusal refusal) {
            bad = refusal;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        switch (call) {
            case "forums":
                answer.put("forums", roots.stream().map(node -> forumJson(node, base, true)).collect(Collectors.toList()));
                break;
            case "topics": {
                Node forum = forums.get(params.get("forum"));
                String mode = params.getOrDefault("mode", "");
                if (forum == null || !List.of("TOP", "ANN", "").contains(mode)) {
                    throw new Refusal(404, "No such forum or mode: " + params.get("forum") + " " + mode);
                }
                answer.put("topics", page(where(topic -> topic.forum == forum && (mode.equals("TOP") ? topic.sticky
                        : mode.equals("ANN") ? topic.announcement : !topic.sticky && !topic.announcement)), params, user));
                break;
            }
            case "posts-cache":
                if (params.getOrDefault("key", "").isEmpty()) {
                    throw new Refusal(400, "A key is needed.");
                }
                answer.put("posts", topics.stream().map(topic -> Map.of("topicId", topic.id, "forumId", topic.forum.id,
                        "lastPostTime", topic.last())).collect(Collectors.toList()));
                break;
            case "read-state":
                if (bad != null) {
                    throw bad;
                }
                answer.put("user", user == null ? null : user.login);
                answer.put("marks", user == null ? Map.of() : user.read);
                break;
            case "subscribed-topics": {
                User me = me(user, bad);
                answer.put("topics", page(where(topic -> me.topics.contains(topic.id)), params, user));
                break;
            }
            case "subscribed-forums":
                answer.put("forums", me(user, bad).forums.stream().map(id -> forumJson(forums.get(id), base, false)).collect(Collectors.toList()));
                break;
            case "participated": {
                User named = named(me(user, bad), params, true);
                answer.put("topics", page(where(topic -> topic.posts.stream().anyMatch(post -> post.author == named)), params, user));
                break;
            }
            case "unread": {
                User me = me(user, bad);
                answer.put("topics", page(where(topic -> me.read.getOrDefault(topic.id, 0L) < topic.last()), params, user));
                break;
            }
            case "timeline":
                answer.put("topics", page(where(topic -> true), params, user));
                break;
            case "started-by":
            case "replied-by": {
                User named = named(me(user, bad), params, false);
                boolean started = call.equals("started-by");
                answer.put("topics", topicsJson(where(topic -> topic.posts.stream().skip(started ? 0 : 1).limit(started ? 1 : Long.MAX_VALUE)
                        .anyMatch(post -> post.author == named)), user));
                break;
            }
            case "search": {
                String query = params.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
                if (query.isEmpty()) {
                    throw new Refusal(400, "Enter something to search for.");
                }
                answer.put("topics", page(where(topic -> topic.title.toLowerCase(Locale.ROOT).contains(query)
                        || topic.posts.stream().anyMatch(post -> post.body.toLowerCase(Locale.ROOT).contains(query))), params, user));
                break;
            }
            case "subscribe":
            case "unsubscribe": {
                User me = me(user, bad);
                TopicData topic = find(params.get("topic"));
                if (topic == null) {
                    throw new Refusal(404, "No such topic: " + params.get("topic"));
                }
                if (call.equals("subscribe")) {
                    me.topics.add(topic.id);
                } else {
                    me.topics.remove(topic.id);
                }
                break;
            }
            case "sign-in":
                me(user, bad);
                break;
            case "new-topic": {
                User me = me(user, bad);
                Node forum = forums.get(params.get("forum"));
                String subject = params.getOrDefault("subject", "").trim();
                String body = params.getOrDefault("body", "").trim();
                if (forum == null || forum.isCategory || forum.url != null || forum.locked) {
                    throw new Refusal(403, "Topics cannot be posted in " + (forum == null ? params.get("forum") : forum.title) + ".");
                }
                if (subject.isEmpty() || body.isEmpty()) {
                    throw new Refusal(400, "The subject and the message must not be empty.");
                }
                TopicData topic = topic(forum, subject, me, System.currentTimeMillis(), 0, null);
                topic.posts.get(0).body = body;
                me.read.put(topic.id, topic.last());
                break;
            }
            default:
                throw new Refusal(404, "Unknown call: " + call);
        }
        return answer;
    }

    /** The user of a basic auth header; null without one. Unknown users and wrong passwords are refused. */
    static User authenticate(String header) {
        // HTTP treats the scheme name as case-insensitive; here only the exact prefix "Basic "
        // counts, and any other header leaves the request anonymous rather than refused.
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = Math.max(0, pair.indexOf(':'));
        String login = pair.substring(0, colon);
        User user = users.get(login);
        if (user == null || !user.password.equals(pair.substring(colon + 1))) {
            // HTTP asks every 401 answer to carry a WWW-Authenticate challenge; this stub sends
            // none.
            throw new Refusal(401, user == null ? "No such user: " + login : "Wrong password for " + login + ".");
        }
        return user;
    }

    static User me(User user, Refusal bad) {
        if (bad != null) {
            throw bad;
        }
        if (user == null) {
            throw new Refusal(401, "Please sign in first.");
        }
        return user;
    }

    /** The user named by login ("user") or id ("userId"); with neither, the signed-in one if defaultToMe. */
    static User named(User me, Map<String, String> params, boolean defaultToMe) {
        String login = params.getOrDefault("user", ""), id = params.getOrDefault("userId", "");
        if (login.isEmpty() && id.isEmpty()) {
            if (defaultToMe) {
                return me;
            }
            throw new Refusal(400, "No user given.");
        }
        for (User user : users.values()) {
            if (user.login.equals(login) || user.id.equals(id)) {
                return user;
            }
        }
        throw new Refusal(404, "No such user: " + (login.isEmpty() ? id : login));
    }

    static TopicData find(String id) {
        return topics.stream().filter(topic -> topic.id.equals(id)).findFirst().orElse(null);
    }

    static List<TopicData> where(Predicate<TopicData> test) {
        List<TopicData> list = topics.stream().filter(test).collect(Collectors.toList());
        list.sort(Comparator.comparingLong(TopicData::last).reversed());
        return list;
    }

    static List<Object> page(List<TopicData> list, Map<String, String> params, User user) {
        int page = Integer.parseInt(params.getOrDefault("page", "0"));
        int size = Integer.parseInt(params.getOrDefault("size", "20"));
        if (page < 0 || size <= 0) {
            throw new Refusal(400, "Bad page or size.");
        }
        int from = Math.min(list.size(), page * size);
        return topicsJson(list.subList(from, Math.min(list.size(), from + size)), user);
    }

    static List<Object> topicsJson(List<TopicData> list, User user) {
        List<Object> result = new ArrayList<>();
        for (TopicData topic : list) {
            Post first = topic.posts.get(0);
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("topicId", topic.id);
            json.put("forumId", topic.forum.id);
            json.put("forumTitle", topic.forum.title);
            json.put("title", topic.title);
            json.put("shortContent", first.body.length() > 80 ? first.body.substring(0, 80) : first.body);
            json.put("isSticky", topic.sticky);
            json.put("isAnnouncement", topic.announcement);
            json.put("isClosed", topic.closed);
            json.put("isStruck", topic.struck);
            json.put("isLocked", topic.forum.locked);
            json.put("isHot", topic.posts.size() > 10);
            json.put("isSubscribed", user != null && user.topics.contains(topic.id));
            json.put("replyCount", topic.posts.size() - 1);
            json.put("viewCount", topic.views);
            json.put("authorName", first.author.name);
            json.put("authorDisplayName", first.author.displayName);
            json.put("authorLogin", first.author.login);
            json.put("replyUserId", topic.posts.get(topic.posts.size() - 1).author.id);
            json.put("postDate", first.time);
            json.put("lastPostDate", topic.last());
            result.add(json);
        }
        return result;
    }

    static Map<String, Object> forumJson(Node forum, String base, boolean withChildren) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", forum.id);
        json.put("title", forum.title);
        json.put("description", "Forum " + forum.title);
        json.put("url", forum.url == null ? null : base + forum.url);
        json.put("parentId", forum.parent == null ? "-1" : forum.parent.id);
        json.put("isCategory", forum.isCategory);
        json.put("locked", forum.locked);
        if (withChildren) {
            json.put("children", forum.children.stream().map(child -> forumJson(child, base, true)).collect(Collectors.toList()));
        }
        return json;
    }

    static void parse(String raw, Map<String, String> into) {
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
