package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A stand-in forum server for the tests and the start command (part of the stub server, see
 * StubServer). Its data is built in code at startup and kept in memory; every answer is computed
 * from it per request, and sign-in, new topics, subscriptions and views change it.
 *
 * Base url: http://localhost:8089/forum (the Forum module's JsonData "url"). Users: alice/secret,
 * bob/hunter2, carol/letmein. Requests that need a user carry HTTP basic auth.
 *
 * Forum tree: category c1 "General" (f1 "News Talk": 2 sticky, 1 announcement and 31 plain
 * topics; f2 "Help" with sub-forums f21 "Getting Started" and f22 "Troubleshooting"), category c2
 * "Community" (f3 "Off Topic" with a struck and a closed topic; f4 "Website", whose url is the
 * web page /forum/web; f5 "Archive", locked).
 *
 * Calls (JSON objects with "succeeded", and "errorMessage" when refused with an HTTP error):
 * GET  /forum/api/forums                          the tree: forums with children
 * GET  /forum/api/topics?forum&page&size&mode     mode TOP (sticky), ANN (announcements), "" (others)
 * GET  /forum/api/posts-cache?key                 forumId and lastPostTime of every topic
 * GET  /forum/api/read-state                      the user's read marks (none when signed out)
 * GET  /forum/api/subscribed-topics?page&size     user
 * GET  /forum/api/subscribed-forums               user
 * GET  /forum/api/participated?page&size[&user][&userId]   user; topics the named or signed-in user posted in
 * GET  /forum/api/unread?page&size                user
 * GET  /forum/api/timeline?page&size              every topic, latest post first
 * GET  /forum/api/started-by?user[&userId]        user; topics the named user started
 * GET  /forum/api/replied-by?user[&userId]        user; topics the named user replied to
 * GET  /forum/api/search?q&page&size              title or post text contains q
 * POST /forum/api/subscribe?topic, /forum/api/unsubscribe?topic    user
 * POST /forum/api/sign-in                         checks the basic auth credentials
 * POST /forum/api/new-topic  forum, subject, body user
 * GET  /forum/topic/{id}                          the topic's web page (counts a view)
 * GET  /forum/web                                 the web page of forum f4
 * Pages are numbered from 0; size defaults to 20. Topic lists are ordered by latest post, newest first.
 */
public class ForumStub {

    static final long HOUR = 3600_000L;

    static class User {
        String id;
        String login;
        String password;
        String name;
        String displayName;
        Set<String> subscribedTopics = new LinkedHashSet<>();
        Set<String> subscribedForums = new LinkedHashSet<>();
        Map<String, Long> readMarks = new HashMap<>();

        User(String id, String login, String password, String name, String displayName) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.name = name;
            this.displayName = displayName;
        }
    }

    static class ForumNode {
        String id;
        String title;
        String description;
        String url;
        boolean isCategory;
        boolean locked;
        ForumNode parent;
        List<ForumNode> children = new ArrayList<>();
    }

    static class Post {
        User author;
        long time;
        String body;
        int likes;

        Post(User author, long time, String body, int likes) {
            this.author = author;
            this.time = time;
            this.body = body;
            this.likes = likes;
        }
    }

    static class TopicData {
        String id;
        ForumNode forum;
        String title;
        boolean sticky;
        boolean announcement;
        boolean closed;
        boolean struck;
        int views;
        List<Post> posts = new ArrayList<>();

        long lastPostTime() {
            return posts.get(posts.size() - 1).time;
        }
    }

    static final Object lock = new Object();
    static final Gson gson = new GsonBuilder().serializeNulls().create();
    static final Map<String, User> users = new LinkedHashMap<>();
    static final List<ForumNode> roots = new ArrayList<>();
    static final Map<String, ForumNode> forums = new LinkedHashMap<>();
    static final List<TopicData> topics = new ArrayList<>();
    static int nextTopicId = 1;

    /**
     * Builds the data (once) and adds the /forum/ context to the server.
     */
    public static void register(HttpServer server) {
        synchronized (lock) {
            if (users.isEmpty()) {
                seed(System.currentTimeMillis());
            }
        }
        server.createContext("/forum/", ForumStub::handle);
    }

    static void seed(long now) {
        User alice = addUser(new User("1", "alice", "secret", "Alice Banda", "alice_b"));
        User bob = addUser(new User("2", "bob", "hunter2", null, "Bobby"));
        User carol = addUser(new User("3", "carol", "letmein", null, null));
        User[] all = {alice, bob, carol};

        ForumNode general = addForum(null, "c1", "General", "General discussion", true, false);
        ForumNode news = addForum(general, "f1", "News Talk", "Talk about the news of the day", false, false);
        ForumNode help = addForum(general, "f2", "Help", "Questions about the app", false, false);
        ForumNode starting = addForum(help, "f21", "Getting Started", "First steps", false, false);
        ForumNode trouble = addForum(help, "f22", "Troubleshooting", "When something goes wrong", false, false);
        ForumNode community = addForum(null, "c2", "Community", "Everything else", true, false);
        ForumNode offTopic = addForum(community, "f3", "Off Topic", "Anything goes", false, false);
        ForumNode website = addForum(community, "f4", "Website", "Our web site", false, false);
        website.url = "/forum/web";
        ForumNode archive = addForum(community, "f5", "Archive", "Old threads, read only", false, true);

        long time = now - HOUR;
        // f1: two sticky topics, one announcement, 31 plain topics (two pages of 20).
        addTopic(news, "Forum rules", alice, time - 200 * HOUR, 2, all).sticky = true;
        addTopic(news, "How to post a story tip", bob, time - 150 * HOUR, 1, all).sticky = true;
        addTopic(news, "New election coverage section", alice, time - 2 * HOUR, 0, all).announcement = true;
        for (int i = 1; i <= 30; i++) {
            User author = all[i % 3];
            addTopic(news, "News story " + i + ": " + (i % 2 == 0 ? "mining exports" : "copper prices"), author, time - i * 3 * HOUR, i % 4, all);
        }
        // One busy topic in f1.
        addTopic(news, "Fuel price debate", carol, time - 100 * HOUR, 12, all);

        addTopic(help, "Where do I start?", bob, time - 20 * HOUR, 2, all);
        addTopic(help, "Which forum for app questions?", carol, time - 30 * HOUR, 1, all);
        addTopic(help, "Thanks to the helpers", alice, time - 40 * HOUR, 0, all);

        addTopic(starting, "Creating an account", alice, time - 5 * HOUR, 2, all);
        addTopic(starting, "Setting up notifications", bob, time - 6 * HOUR, 1, all);
        addTopic(trouble, "App does not refresh", carol, time - 7 * HOUR, 3, all);
        addTopic(trouble, "Images do not load", bob, time - 8 * HOUR, 0, all);

        addTopic(offTopic, "Favourite local music", bob, time - 9 * HOUR, 3, all);
        addTopic(offTopic, "Weekend football results", carol, time - 10 * HOUR, 2, all);
        addTopic(offTopic, "Spam message", carol, time - 11 * HOUR, 0, all).struck = true;
        addTopic(offTopic, "Old lunch thread", alice, time - 12 * HOUR, 1, all).closed = true;
        addTopic(offTopic, "Photography tips", alice, time - 13 * HOUR, 0, all);

        addTopic(archive, "2019 archive", alice, time - 400 * HOUR, 1, all);
        addTopic(archive, "2020 archive", bob, time - 300 * HOUR, 0, all);

        // alice has read f21, f3 and every other plain topic of f1, and follows a few things.
        for (TopicData topic : topics) {
            if (topic.forum == starting || topic.forum == offTopic
                    || (topic.forum == news && !topic.sticky && !topic.announcement && Integer.parseInt(topic.id) % 2 == 0)) {
                alice.readMarks.put(topic.id, topic.lastPostTime());
            }
        }
        alice.subscribedTopics.add(findTopicByTitle("News story 1: copper prices").id);
        alice.subscribedTopics.add(findTopicByTitle("Favourite local music").id);
        alice.subscribedForums.add(starting.id);
        alice.subscribedForums.add(offTopic.id);
        bob.subscribedTopics.add(findTopicByTitle("Images do not load").id);
    }

    static User addUser(User user) {
        users.put(user.login, user);
        return user;
    }

    static ForumNode addForum(ForumNode parent, String id, String title, String description, boolean isCategory, boolean locked) {
        ForumNode node = new ForumNode();
        node.id = id;
        node.title = title;
        node.description = description;
        node.isCategory = isCategory;
        node.locked = locked;
        node.parent = parent;
        if (parent == null) {
            roots.add(node);
        } else {
            parent.children.add(node);
        }
        forums.put(id, node);
        return node;
    }

    /**
     * A topic started by author at start, with replies one hour apart by the users in turn.
     */
    static TopicData addTopic(ForumNode forum, String title, User author, long start, int replies, User[] all) {
        TopicData topic = new TopicData();
        topic.id = String.valueOf(nextTopicId++);
        topic.forum = forum;
        topic.title = title;
        topic.views = 10 + (title.length() * 7) % 90;
        topic.posts.add(new Post(author, start, "Opening post of \"" + title + "\" by " + author.login + ".", title.length() % 5));
        for (int i = 0; i < replies; i++) {
            User replier = all[(Integer.parseInt(topic.id) + i + 1) % all.length];
            topic.posts.add(new Post(replier, start + (i + 1) * HOUR / 4, "Reply " + (i + 1) + " by " + replier.login + ".", i % 2));
        }
        topics.add(topic);
        return topic;
    }

    static TopicData findTopicByTitle(String title) {
        for (TopicData topic : topics) {
            if (topic.title.equals(title)) {
                return topic;
            }
        }
        throw new IllegalStateException("no topic " + title);
    }

    static TopicData findTopic(String id) {
        for (TopicData topic : topics) {
            if (topic.id.equals(id)) {
                return topic;
            }
        }
        return null;
    }

    /** A refusal: answered with an HTTP error status and a message. */
    static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            }

            synchronized (lock) {
                if (path.startsWith("/forum/api/")) {
                    Map<String, Object> answer = api(exchange, path.substring("/forum/api/".length()), params);
                    answer.put("succeeded", true);
                    send(exchange, 200, "application/json", gson.toJson(answer));
                } else if (path.startsWith("/forum/topic/")) {
                    TopicData topic = findTopic(path.substring("/forum/topic/".length()));
                    if (topic == null) {
                        send(exchange, 404, "text/html", "<html><body><h1>No such topic</h1></body></html>");
                    } else {
                        topic.views++;
                        send(exchange, 200, "text/html", topicPage(topic));
                    }
                } else if (path.equals("/forum/web") || path.equals("/forum/web/")) {
                    send(exchange, 200, "text/html", "<html><head><title>Website</title></head><body><h1>Website</h1>"
                            + "<p>The forum's web site. " + topics.size() + " topics in " + forums.size() + " forums.</p></body></html>");
                } else {
                    throw new Refusal(404, "Not found: " + path);
                }
            }
        } catch (Refusal refusal) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("succeeded", false);
            answer.put("errorMessage", refusal.getMessage());
            send(exchange, refusal.status, "application/json", gson.toJson(answer));
        } catch (RuntimeException ex) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("succeeded", false);
            answer.put("errorMessage", "Server error: " + ex);
            send(exchange, 500, "application/json", gson.toJson(answer));
        } finally {
            exchange.close();
        }
    }

    static Map<String, Object> api(HttpExchange exchange, String call, Map<String, String> params) throws Refusal {
        Map<String, Object> answer = new LinkedHashMap<>();
        // Calls open to everyone ignore bad credentials; the others refuse them (requireUser).
        User user = null;
        Refusal badCredentials = null;
        try {
            user = authenticate(exchange);
        } catch (Refusal refusal) {
            badCredentials = refusal;
        }
        String base = baseUrl(exchange);
        switch (call) {
            case "forums": {
                List<Object> tree = new ArrayList<>();
                for (ForumNode root : roots) {
                    tree.add(forumJson(root, base, true));
                }
                answer.put("forums", tree);
                break;
            }
            case "topics": {
                ForumNode forum = forums.get(params.get("forum"));
                if (forum == null) {
                    throw new Refusal(404, "No such forum: " + params.get("forum"));
                }
                String mode = params.getOrDefault("mode", "");
                List<TopicData> list = new ArrayList<>();
                for (TopicData topic : topics) {
                    if (topic.forum != forum) {
                        continue;
                    }
                    boolean wanted;
                    if (mode.equals("TOP")) {
                        wanted = topic.sticky;
                    } else if (mode.equals("ANN")) {
                        wanted = topic.announcement;
                    } else if (mode.isEmpty()) {
                        wanted = !topic.sticky && !topic.announcement;
                    } else {
                        throw new Refusal(400, "Unknown mode: " + mode);
                    }
                    if (wanted) {
                        list.add(topic);
                    }
                }
                answer.put("topics", page(list, params, user));
                break;
            }
            case "posts-cache": {
                String key = params.get("key");
                if (key == null || key.isEmpty()) {
                    throw new Refusal(400, "A key is needed.");
                }
                List<Object> posts = new ArrayList<>();
                for (TopicData topic : topics) {
                    Map<String, Object> post = new LinkedHashMap<>();
                    post.put("topicId", topic.id);
                    post.put("forumId", topic.forum.id);
                    post.put("lastPostTime", topic.lastPostTime());
                    posts.add(post);
                }
                answer.put("key", key);
                answer.put("posts", posts);
                break;
            }
            case "read-state":
                if (badCredentials != null) {
                    throw badCredentials;
                }
                answer.put("user", user == null ? null : user.login);
                answer.put("marks", user == null ? new HashMap<String, Long>() : user.readMarks);
                break;
            case "subscribed-topics": {
                User me = requireUser(user, badCredentials);
                List<TopicData> list = new ArrayList<>();
                for (TopicData topic : topics) {
                    if (me.subscribedTopics.contains(topic.id)) {
                        list.add(topic);
                    }
                }
                answer.put("topics", page(list, params, user));
                break;
            }
            case "subscribed-forums": {
                User me = requireUser(user, badCredentials);
                List<Object> list = new ArrayList<>();
                for (String id : me.subscribedForums) {
                    list.add(forumJson(forums.get(id), base, false));
                }
                answer.put("forums", list);
                break;
            }
            case "participated": {
                User named = namedUser(requireUser(user, badCredentials), params, true);
                List<TopicData> list = new ArrayList<>();
                for (TopicData topic : topics) {
                    for (Post post : topic.posts) {
                        if (post.author == named) {
                            list.add(topic);
                            break;
                        }
                    }
                }
                answer.put("topics", page(list, params, user));
                break;
            }
            case "unread": {
                User me = requireUser(user, badCredentials);
                List<TopicData> list = new ArrayList<>();
                for (TopicData topic : topics) {
                    Long mark = me.readMarks.get(topic.id);
                    if (mark == null || mark < topic.lastPostTime()) {
                        list.add(topic);
                    }
                }
                answer.put("topics", page(list, params, user));
                break;
            }
            case "timeline":
                answer.put("topics", page(new ArrayList<>(topics), params, user));
                break;
            case "started-by":
            case "replied-by": {
                User named = namedUser(requireUser(user, badCredentials), params, false);
                boolean started = call.equals("started-by");
                List<TopicData> list = new ArrayList<>();
                for (TopicData topic : topics) {
                    if (started) {
                        if (topic.posts.get(0).author == named) {
                            list.add(topic);
                        }
                    } else {
                        for (int i = 1; i < topic.posts.size(); i++) {
                            if (topic.posts.get(i).author == named) {
                                list.add(topic);
                                break;
                            }
                        }
                    }
                }
                sortByLatest(list);
                answer.put("topics", topicsJson(list, user));
                break;
            }
            case "search": {
                String query = params.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
                if (query.isEmpty()) {
                    throw new Refusal(400, "Enter something to search for.");
                }
                List<TopicData> list = new ArrayList<>();
                for (TopicData topic : topics) {
                    boolean match = topic.title.toLowerCase(Locale.ROOT).contains(query);
                    for (Post post : topic.posts) {
                        match = match || post.body.toLowerCase(Locale.ROOT).contains(query);
                    }
                    if (match) {
                        list.add(topic);
                    }
                }
                answer.put("topics", page(list, params, user));
                break;
            }
            case "subscribe":
            case "unsubscribe": {
                User me = requireUser(user, badCredentials);
                TopicData topic = findTopic(params.get("topic"));
                if (topic == null) {
                    throw new Refusal(404, "No such topic: " + params.get("topic"));
                }
                if (call.equals("subscribe")) {
                    me.subscribedTopics.add(topic.id);
                } else {
                    me.subscribedTopics.remove(topic.id);
                }
                answer.put("topicId", topic.id);
                answer.put("isSubscribed", me.subscribedTopics.contains(topic.id));
                break;
            }
            case "sign-in": {
                User me = requireUser(user, badCredentials);
                answer.put("userId", me.id);
                answer.put("userName", me.login);
                break;
            }
            case "new-topic": {
                User me = requireUser(user, badCredentials);
                ForumNode forum = forums.get(params.get("forum"));
                if (forum == null) {
                    throw new Refusal(404, "No such forum: " + params.get("forum"));
                }
                if (forum.isCategory || forum.url != null) {
                    throw new Refusal(400, "Topics cannot be posted in " + forum.title + ".");
                }
                if (forum.locked) {
                    throw new Refusal(403, forum.title + " is locked.");
                }
                String subject = params.getOrDefault("subject", "").trim();
                String body = params.getOrDefault("body", "").trim();
                if (subject.isEmpty()) {
                    throw new Refusal(400, "The subject must not be empty.");
                }
                if (body.isEmpty()) {
                    throw new Refusal(400, "The message must not be empty.");
                }
                TopicData topic = new TopicData();
                topic.id = String.valueOf(nextTopicId++);
                topic.forum = forum;
                topic.title = subject;
                topic.posts.add(new Post(me, System.currentTimeMillis(), body, 0));
                topics.add(topic);
                me.readMarks.put(topic.id, topic.lastPostTime());
                List<TopicData> list = new ArrayList<>();
                list.add(topic);
                answer.put("topics", topicsJson(list, user));
                break;
            }
            default:
                throw new Refusal(404, "Unknown call: " + call);
        }
        return answer;
    }

    /**
     * The user of the request's basic auth header; null without one. Unknown users and wrong
     * passwords are refused.
     */
    static User authenticate(HttpExchange exchange) throws Refusal {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            throw new Refusal(401, "Unreadable credentials.");
        }
        int colon = pair.indexOf(':');
        String login = colon < 0 ? pair : pair.substring(0, colon);
        String password = colon < 0 ? "" : pair.substring(colon + 1);
        User user = users.get(login);
        if (user == null) {
            throw new Refusal(401, "No such user: " + login);
        }
        if (!user.password.equals(password)) {
            throw new Refusal(401, "Wrong password for " + login + ".");
        }
        return user;
    }

    static User requireUser(User user, Refusal badCredentials) throws Refusal {
        if (badCredentials != null) {
            throw badCredentials;
        }
        if (user == null) {
            throw new Refusal(401, "Please sign in first.");
        }
        return user;
    }

    /**
     * The user named by the "user" (login) and/or "userId" parameters; both must agree. With
     * neither, the signed-in user when defaultToMe, else a refusal.
     */
    static User namedUser(User me, Map<String, String> params, boolean defaultToMe) throws Refusal {
        String login = params.get("user");
        String id = params.get("userId");
        boolean hasLogin = login != null && !login.isEmpty();
        boolean hasId = id != null && !id.isEmpty();
        if (!hasLogin && !hasId) {
            if (defaultToMe) {
                return me;
            }
            throw new Refusal(400, "No user given.");
        }
        User found = null;
        if (hasLogin) {
            found = users.get(login);
        } else {
            for (User user : users.values()) {
                if (user.id.equals(id)) {
                    found = user;
                }
            }
        }
        if (found == null || (hasId && !found.id.equals(id))) {
            throw new Refusal(404, "No such user: " + (hasLogin ? login : id));
        }
        return found;
    }

    static List<Object> page(List<TopicData> list, Map<String, String> params, User user) throws Refusal {
        int page;
        int size;
        try {
            page = Integer.parseInt(params.getOrDefault("page", "0"));
            size = Integer.parseInt(params.getOrDefault("size", "20"));
        } catch (NumberFormatException ex) {
            throw new Refusal(400, "Bad page or size.");
        }
        if (page < 0 || size <= 0) {
            throw new Refusal(400, "Bad page or size.");
        }
        sortByLatest(list);
        int from = Math.min(list.size(), page * size);
        int to = Math.min(list.size(), from + size);
        return topicsJson(list.subList(from, to), user);
    }

    static void sortByLatest(List<TopicData> list) {
        list.sort(Comparator.comparingLong(TopicData::lastPostTime).reversed().thenComparing(topic -> topic.id));
    }

    static List<Object> topicsJson(List<TopicData> list, User user) {
        List<Object> result = new ArrayList<>();
        for (TopicData topic : list) {
            Post first = topic.posts.get(0);
            Post last = topic.posts.get(topic.posts.size() - 1);
            int likes = 0;
            for (Post post : topic.posts) {
                likes += post.likes;
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("topicId", topic.id);
            json.put("forumId", topic.forum.id);
            json.put("forumTitle", topic.forum.title);
            json.put("title", topic.title);
            json.put("shortContent", first.body.length() > 80 ? first.body.substring(0, 80) : first.body);
            json.put("isSticky", topic.sticky);
            json.put("isPinned", topic.sticky);
            json.put("isAnnouncement", topic.announcement);
            json.put("isClosed", topic.closed);
            json.put("isStruck", topic.struck);
            json.put("isLocked", topic.forum.locked);
            json.put("isHot", topic.posts.size() - 1 >= 10);
            json.put("isSubscribed", user != null && user.subscribedTopics.contains(topic.id));
            json.put("replyCount", topic.posts.size() - 1);
            json.put("viewCount", topic.views);
            json.put("likeCount", likes);
            json.put("authorName", first.author.name);
            json.put("authorDisplayName", first.author.displayName);
            json.put("authorLogin", first.author.login);
            json.put("avatarUrl", null);
            json.put("replyUserId", last.author.id);
            json.put("postDate", first.time);
            json.put("lastPostDate", last.time);
            result.add(json);
        }
        return result;
    }

    static Map<String, Object> forumJson(ForumNode forum, String base, boolean withChildren) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", forum.id);
        json.put("title", forum.title);
        json.put("description", forum.description);
        json.put("url", forum.url == null ? null : base + forum.url);
        json.put("parentId", forum.parent == null ? "-1" : forum.parent.id);
        json.put("isCategory", forum.isCategory);
        json.put("locked", forum.locked);
        if (withChildren) {
            List<Object> children = new ArrayList<>();
            for (ForumNode child : forum.children) {
                children.add(forumJson(child, base, true));
            }
            json.put("children", children);
        }
        return json;
    }

    static String topicPage(TopicData topic) {
        StringBuilder html = new StringBuilder();
        html.append("<html><head><title>").append(escape(topic.title)).append("</title></head><body><h1>")
                .append(escape(topic.title)).append("</h1>");
        for (int i = 0; i < topic.posts.size(); i++) {
            Post post = topic.posts.get(i);
            html.append("<div").append(i == topic.posts.size() - 1 ? " id=\"last\"" : "").append("><b>")
                    .append(escape(post.author.login)).append("</b><p>").append(escape(post.body)).append("</p></div>");
        }
        return html.append("</body></html>").toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The scheme and host the request came to, e.g. "http://localhost:8089". */
    static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "localhost:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
