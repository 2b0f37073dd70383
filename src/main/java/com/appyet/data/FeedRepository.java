/*
 * Owns the SQLite schema and every query the app runs against it. Module and Feed rows are seeded
 * from metadata. A module selects its items through moduleClause, a WHERE fragment plus bound
 * values, which unread counts, item lists, mark-read and feed lookups all share. Item lists go
 * through queryItems, which adds the deleted, hide-read, sort and paging rules and resolves each
 * row's feed from a fresh id map. Syncs use getFeedsByModule, insertFeedItems and updateFeed; user
 * actions change one flag column per call.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Settings;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.core.util.Logger;
import app.feed.model.FeedGroupData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's database: tables Module, Feed and FeedItem. Item lists skip deleted items, hide read
 * ones while settings.isHideRead(), follow settings.getSortOrder() and bind every value.
 */
public class FeedRepository extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "feeds.db";
    /**
     * SQLiteOpenHelper calls onCreate only when no database file exists. For an existing file with
     * a lower version it calls onUpgrade instead.
     */
    public static final int DATABASE_VERSION = 1;

    public final ApplicationContext appContext;
    /**
     * Used for the Images column, which holds a JSON array, and for a FeedGroup's JsonData.
     */
    public final Gson gson = new Gson();
    /**
     * The anonymous TypeToken subclass captures List<String>, so Gson can rebuild the element type
     * that is erased at runtime.
     */
    public final Type imagesType = new TypeToken<List<String>>() { }.getType();

    public FeedRepository(ApplicationContext appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With AUTOINCREMENT, ids are never reused after a delete, so ORDER BY ModuleId follows
        // insertion order.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY AUTOINCREMENT, Guid TEXT, Name TEXT, Type TEXT,"
                + " Layout TEXT, JsonData TEXT)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Title TEXT,"
                + " Link TEXT, ETag TEXT, ContentHash TEXT)");
        // FeedId has no foreign key, so deleting a feed leaves its items in place until cleanup()
        // removes them.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER NOT NULL,"
                + " Guid TEXT NOT NULL, Title TEXT, Link TEXT, Description TEXT, Author TEXT, PubDate INTEGER, EnclosureLink TEXT,"
                + " EnclosureType TEXT, EnclosureLength INTEGER, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, Images TEXT,"
                + " IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)");
        // This unique index lets insertFeedItems skip an item already stored for the same feed,
        // deleted or not. A second sync of the same guid inserts nothing.
        db.execSQL("CREATE UNIQUE INDEX FeedItem_FeedId_Guid ON FeedItem (FeedId, Guid)");
        // Serves the date orderings of the item lists.
        db.execSQL("CREATE INDEX FeedItem_PubDate ON FeedItem (PubDate)");
        db.execSQL("CREATE INDEX Feed_ModuleId ON Feed (ModuleId)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema.
    }

    // MODULES

    /**
     * Inserts a Module row for each metadata module and a Feed row for each metadata feed.
     */
    public void seed(Metadata metadata) {
        // Everything runs in one transaction: either every module and feed is inserted or none is.
        // A failed seed therefore leaves Module empty, and the check in ApplicationContext tries
        // again at the next start.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Maps each metadata module Id to its new row id, because metadata feeds refer to
            // modules by metadata Id. For example, metadata module 3 inserted as row 1 gives its
            // feeds ModuleId 1.
            Map<Long, Long> moduleIds = new HashMap<Long, Long>();
            for (MetadataModule metadataModule : metadata.MetadataModules) {
                ContentValues values = new ContentValues();
                values.put("Guid", metadataModule.Guid);
                values.put("Name", metadataModule.Name);
                values.put("Type", metadataModule.Type);
                values.put("Layout", metadataModule.Layout);
                values.put("JsonData", metadataModule.JsonData);
                moduleIds.put(metadataModule.Id, db.insertOrThrow("Module", null, values));
            }
            for (MetadataModuleFeed metadataFeed : metadata.MetadataModuleFeeds) {
                ContentValues values = new ContentValues();
                // A feed whose metadata module was not inserted gets a NULL ModuleId.
                values.put("ModuleId", moduleIds.get(metadataFeed.ModuleId));
                values.put("Guid", metadataFeed.Guid);
                values.put("Title", metadataFeed.Title);
                values.put("Link", metadataFeed.Link);
                db.insertOrThrow("Feed", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Every module in seed order, each with its unread count.
     */
    public List<Module> getModules() {
        // Unread counts are computed after the cursor is closed, with one count query per module.
        List<Module> modules = new ArrayList<Module>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM Module ORDER BY ModuleId", null)) {
            while (cursor.moveToNext()) {
                modules.add(readModule(cursor));
            }
        }
        for (Module module : modules) {
            module.setUnreadCount(countUnread(module));
        }
        return modules;
    }

    public Module getModuleById(Long moduleId) {
        Module module = findModule(moduleId);
        if (module != null) {
            module.setUnreadCount(countUnread(module));
        }
        return module;
    }

    public void saveModuleLayout(Long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    Module findModule(Long moduleId) {
        // A null id skips the query. moduleClause then receives null, and callers get an empty
        // result.
        if (moduleId == null) {
            return null;
        }
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE ModuleId = ?",
                new String[]{String.valueOf(moduleId)})) {
            return cursor.moveToFirst() ? readModule(cursor) : null;
        }
    }

    int countUnread(Module module) {
        List<String> args = new ArrayList<String>();
        String clause = moduleClause(module, args);
        // Modules without items cost no query and count 0. That covers Forum, a group without
        // guids, a FeedQuery with no matching query and an unknown id.
        if (clause == null) {
            return 0;
        }
        String sql = "SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0 AND IsDeleted = 0 AND (" + clause + ")";
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception ex) {
            Logger.logError(ex);
            return 0;
        }
    }

    /**
     * The WHERE clause (over FeedItem) selecting a module's items, its values added to args: the
     * module's own feeds; for a FeedGroup the feeds with the group's Guids; for a FeedQuery its
     * metadata query. Null when the module holds no items (e.g. Forum).
     */
    String moduleClause(Module module, List<String> args) {
        // A null module or type yields null, which every caller reads as no items.
        if (module == null || module.getType() == null) {
            return null;
        }
        switch (module.getType()) {
            case "FeedGroup":
                // The group's JsonData is parsed on every call. For example, a group with guids A
                // and B gives "FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (?,?))", with A
                // and B appended to args.
                return groupClause(parseGroup(module.getJsonData()), args);
            case "FeedQuery":
                // The metadata query is returned as raw SQL text and adds nothing to args.
                return findQuery(module);
            case "Forum":
                return null;
            default:
                // Every other type matches the feeds owned by the module's own row id.
                args.add(String.valueOf(module.getModuleId()));
                return "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";
        }
    }

    /**
     * The Query of the MetadataModuleFeedSql whose ModuleId is the Id of the metadata module with
     * the module's Guid (the first match), or null.
     */
    String findQuery(Module module) {
        // The outer loop runs over queries and the inner one over modules, so the first query in
        // metadata order that belongs to a matching module wins.
        for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                if (metadataModule.Id == metadataModuleFeedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                    return metadataModuleFeedSql.Query;
                }
            }
        }
        return null;
    }

    FeedGroupData parseGroup(String jsonData) {
        try {
            // Empty or malformed JSON gives null, which groupClause turns into no items.
            return TextUtils.isEmpty(jsonData) ? null : gson.fromJson(jsonData, FeedGroupData.class);
        } catch (Exception ex) {
            Logger.logError(ex);
            return null;
        }
    }

    String groupClause(FeedGroupData group, List<String> args) {
        // A group without feed guids selects nothing.
        if (group == null || group.feeds == null || group.feeds.isEmpty()) {
            return null;
        }
        args.addAll(group.feeds);
        return "FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + placeholders(group.feeds.size()) + "))";
    }

    // FEEDS

    public List<Feed> getFeeds() {
        return queryFeeds("SELECT * FROM Feed ORDER BY FeedId", null);
    }

    /**
     * The feeds a sync of the module fetches: its own, or for a FeedGroup those with the group's Guids.
     */
    List<Feed> getFeedsByModule(Module module) {
        List<String> args = new ArrayList<String>();
        // A FeedQuery's clause is over FeedItem and it has no feeds of its own.
        String clause = "FeedQuery".equals(module.getType()) ? null : moduleClause(module, args);
        // Forum modules and empty groups also give null here, and so no feeds.
        if (clause == null) {
            return new ArrayList<Feed>();
        }
        // The clause names only FeedId, which Feed also has, so the same fragment written for
        // FeedItem filters Feed rows too.
        return queryFeeds("SELECT * FROM Feed WHERE " + clause + " ORDER BY FeedId", args.toArray(new String[0]));
    }

    /**
     * Stores what a successful fetch learnt about the feed.
     */
    void updateFeed(Feed feed) {
        ContentValues values = new ContentValues();
        values.put("ETag", feed.getETag());
        values.put("ContentHash", feed.getContentHash());
        // Only ETag and ContentHash change; Title and Link keep their seeded values.
        getWritableDatabase().update("Feed", values, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
    }

    /**
     * Deletes the module's feeds (their items stay until cleanup()); with deleteModule the module row too.
     */
    public void deleteFeedsByModule(Long moduleId, boolean deleteModule) {
        String[] args = new String[]{String.valueOf(moduleId)};
        // Items are not touched here. Until cleanup() runs they stay in FeedItem, but they drop
        // out of every module clause that goes through Feed.
        getWritableDatabase().delete("Feed", "ModuleId = ?", args);
        if (deleteModule) {
            getWritableDatabase().delete("Module", "ModuleId = ?", args);
        }
    }

    /**
     * Removes the items whose feed no longer exists.
     */
    public void cleanup() {
        // Also removes items whose FeedId never had a Feed row.
        getWritableDatabase().delete("FeedItem", "FeedId NOT IN (SELECT FeedId FROM Feed)", null);
    }

    // ITEM LISTS

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // "1 = 1" matches every row, so only the rules queryItems adds filter the list.
        return queryItems("1 = 1", new ArrayList<String>(), limit, offset);
    }

    public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) {
        List<String> args = new ArrayList<String>();
        // An unknown id gives a null module and therefore an empty list.
        String clause = moduleClause(findModule(moduleId), args);
        if (clause == null) {
            return new ArrayList<FeedItem>();
        }
        return queryItems(clause, args, limit, offset);
    }

    /**
     * Items whose title or description contains the term.
     */
    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The backslash is escaped first, so the escapes added for % and _ are not doubled. For
        // example, 50%_off becomes %50\%\_off%, which matches only that literal text. A null term
        // becomes %%, which matches any item with a non-null title or description.
        String pattern = "%" + (term == null ? "" : term.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")) + "%";
        List<String> args = new ArrayList<String>();
        args.add(pattern);
        args.add(pattern);
        // queryItems wraps this OR in parentheses, so the OR cannot bypass the IsDeleted
        // condition.
        return queryItems("Title LIKE ? ESCAPE '\\' OR Description LIKE ? ESCAPE '\\'", args, limit, offset);
    }

    public List<FeedItem> getFeedItemsByGroup(FeedGroupData group, long limit, long offset) {
        List<String> args = new ArrayList<String>();
        String clause = groupClause(group, args);
        if (clause == null) {
            return new ArrayList<FeedItem>();
        }
        return queryItems(clause, args, limit, offset);
    }

    /**
     * Items matching the given WHERE text whose FeedItemId is in ids; none when ids is empty.
     */
    public List<FeedItem> getFeedItemsByWhere(String where, List<Long> ids, long limit, long offset) {
        // Returning early here means the IN list built below is never empty.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<FeedItem>();
        }
        List<String> args = new ArrayList<String>();
        for (Long id : ids) {
            args.add(String.valueOf(id));
        }
        // where is spliced in as text with no bound values of its own; only the ids are bound.
        return queryItems("(" + where + ") AND FeedItemId IN (" + placeholders(ids.size()) + ")", args, limit, offset);
    }

    /**
     * The stored rows of the given items (nulls and items without a stored id skipped), deleted ones included.
     */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<FeedItem> result = new ArrayList<FeedItem>();
        List<String> ids = new ArrayList<String>();
        for (FeedItem item : items) {
            // Negative ids are skipped, as are nulls.
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                ids.add(String.valueOf(item.getFeedItemId()));
            }
        }
        Map<Long, Feed> feeds = getFeedsById();
        // Ids are queried in chunks of 500 to keep each statement well under SQLite's limit on
        // bound parameters. For example, 1,200 ids run three queries of 500, 500 and 200.
        for (int start = 0; start < ids.size(); start += 500) {
            List<String> chunk = ids.subList(start, Math.min(ids.size(), start + 500));
            String sql = "SELECT * FROM FeedItem WHERE FeedItemId IN (" + placeholders(chunk.size()) + ")";
            try (Cursor cursor = getReadableDatabase().rawQuery(sql, chunk.toArray(new String[0]))) {
                while (cursor.moveToNext()) {
                    // Rows come back in SQLite's order, not the order of items, and ids with no
                    // row are simply absent.
                    result.add(readItem(cursor, feeds));
                }
            }
        }
        return result;
    }

    List<FeedItem> queryItems(String where, List<String> args, long limit, long offset) {
        StringBuilder sql = new StringBuilder("SELECT * FROM FeedItem WHERE IsDeleted = 0 AND (").append(where).append(")");
        // Settings are read on every query, so a change takes effect with the next page loaded.
        if (appContext.settings.isHideRead()) {
            sql.append(" AND IsRead = 0");
        }
        sql.append(" ORDER BY ").append(orderBy(appContext.settings.getSortOrder()));
        // rawQuery binds every value as text, so the CASTs make SQLite treat limit and offset as
        // integers.
        sql.append(" LIMIT CAST(? AS INTEGER) OFFSET CAST(? AS INTEGER)");
        // The caller's args bind first, matching the order of the ? marks in where, followed by
        // limit and offset.
        List<String> allArgs = new ArrayList<String>(args);
        allArgs.add(String.valueOf(limit));
        allArgs.add(String.valueOf(offset));
        List<FeedItem> items = new ArrayList<FeedItem>();
        // Feeds are loaded once per query into a map, so each row's feed is a map lookup rather
        // than another query.
        Map<Long, Feed> feeds = getFeedsById();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql.toString(), allArgs.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                items.add(readItem(cursor, feeds));
            }
        }
        return items;
    }

    /**
     * ORDER BY for a sort order, the index into sortarticleby_entries: newest first, oldest first, title.
     */
    static String orderBy(int sortOrder) {
        switch (sortOrder) {
            case Settings.SORT_OLDEST:
                // FeedItemId breaks ties between equal dates, which keeps paging stable. Two items
                // with the same date come out in insertion order.
                return "PubDate ASC, FeedItemId ASC";
            case Settings.SORT_TITLE:
                // Titles sort without regard to case, and equal titles put the newer row first.
                return "Title COLLATE NOCASE ASC, FeedItemId DESC";
            default:
                // The default also covers unknown values, so sortOrder 5 sorts newest first.
                return "PubDate DESC, FeedItemId DESC";
        }
    }

    // ITEM CHANGES

    /**
     * Inserts the items whose (FeedId, Guid) is not stored yet, deleted ones included, and gives
     * them their new ids. Returns how many were inserted.
     */
    int insertFeedItems(List<FeedItem> items) {
        int inserted = 0;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                ContentValues values = new ContentValues();
                // Each item must carry its Feed; FeedId and Guid are NOT NULL columns.
                values.put("FeedId", item.getFeed().getFeedId());
                values.put("Guid", item.getGuid());
                values.put("Title", item.getTitle());
                values.put("Link", item.getLink());
                values.put("Description", item.getDescription());
                values.put("Author", item.getAuthor());
                // Dates are stored as epoch milliseconds, and readItem turns them back into a
                // Date.
                values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
                values.put("EnclosureLink", item.getEnclosureLink());
                values.put("EnclosureType", item.getEnclosureType());
                values.put("EnclosureLength", item.getEnclosureLength());
                values.put("EnclosureDuration", item.getEnclosureDuration());
                values.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
                values.put("Images", item.getImages() == null ? null : gson.toJson(item.getImages()));
                values.put("IsRead", item.getIsRead() ? 1 : 0);
                values.put("IsStar", item.getIsStar() ? 1 : 0);
                values.put("IsDeleted", item.getIsDeleted() ? 1 : 0);
                // CONFLICT_IGNORE returns -1 for a row skipped by the unique (FeedId, Guid) index.
                // That item keeps whatever id it had and is not counted.
                long id = db.insertWithOnConflict("FeedItem", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (id != -1) {
                    item.setFeedItemId(id);
                    inserted++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return inserted;
    }

    public void setRead(FeedItem item, boolean isRead) {
        // The object is updated even when it has no id, in which case nothing is written.
        item.setIsRead(isRead);
        updateFlag(item.getFeedItemId(), "IsRead", isRead);
    }

    public void setStarred(Long feedItemId, boolean isStar) {
        // Only the row changes; unlike setRead, no FeedItem object is updated.
        updateFlag(feedItemId, "IsStar", isStar);
    }

    /**
     * Deletes the item (hidden from every list), or with false restores it.
     */
    public void setDeleted(FeedItem item, boolean isDeleted) {
        item.setIsDeleted(isDeleted);
        updateFlag(item.getFeedItemId(), "IsDeleted", isDeleted);
    }

    public void setEnclosurePosition(Long feedItemId, int position) {
        if (feedItemId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("EnclosureCurrentPosition", position);
        getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    /**
     * Sets IsDeleted of the items (nulls skipped) to isDelete; returns how many rows changed.
     */
    public int deleteItems(List<FeedItem> items, boolean isDelete) {
        int count = 0;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("IsDeleted", isDelete ? 1 : 0);
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item == null || item.getFeedItemId() == null) {
                    continue;
                }
                // Matching on the current IsDeleted counts only rows that really change. Deleting
                // 3 items of which 1 is already deleted returns 2.
                count += db.update("FeedItem", values, "FeedItemId = ? AND IsDeleted = ?",
                        new String[]{String.valueOf(item.getFeedItemId()), isDelete ? "0" : "1"});
                // The object is updated even when its row did not change or does not exist.
                item.setIsDeleted(isDelete);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public void markModuleRead(Long moduleId) {
        List<String> args = new ArrayList<String>();
        String clause = moduleClause(findModule(moduleId), args);
        if (clause != null) {
            // Forum modules and unknown ids give no clause, so nothing is marked.
            markRead(clause, args);
        }
    }

    /**
     * Marks read the items matching a metadata query (a WHERE clause over FeedItem).
     */
    public void markQueryRead(String query) {
        // The query text becomes the whole clause, with no bound values.
        markRead(query, new ArrayList<String>());
    }

    /**
     * Marks the given items read; nulls and items without a stored id are skipped.
     */
    public void markItemsRead(List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                    // updateFlag gets the same writable database object, so these updates join
                    // this transaction and commit together.
                    updateFlag(item.getFeedItemId(), "IsRead", true);
                    item.setIsRead(true);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    void markRead(String clause, List<String> args) {
        // Only unread, undeleted rows are touched, so deleted items keep their read state.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE IsRead = 0 AND IsDeleted = 0 AND (" + clause + ")",
                args.toArray());
    }

    void updateFlag(Long feedItemId, String column, boolean value) {
        if (feedItemId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(column, value ? 1 : 0);
        getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    // ROWS

    static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Count 3 gives ?,?,? and count 0 gives an empty string.
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }

    Map<Long, Feed> getFeedsById() {
        // A fresh map on every call, so edits to feeds show up in the next query.
        Map<Long, Feed> feeds = new HashMap<Long, Feed>();
        for (Feed feed : getFeeds()) {
            feeds.put(feed.getFeedId(), feed);
        }
        return feeds;
    }

    List<Feed> queryFeeds(String sql, String[] args) {
        List<Feed> feeds = new ArrayList<Feed>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(cursor.getLong(cursor.getColumnIndexOrThrow("FeedId")));
                feed.setModuleId(getLong(cursor, "ModuleId"));
                feed.setGuid(getString(cursor, "Guid"));
                feed.setTitle(getString(cursor, "Title"));
                feed.setLink(getString(cursor, "Link"));
                feed.setETag(getString(cursor, "ETag"));
                feed.setContentHash(getString(cursor, "ContentHash"));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    Module readModule(Cursor cursor) {
        Module module = new Module();
        module.setModuleId(cursor.getLong(cursor.getColumnIndexOrThrow("ModuleId")));
        module.setGuid(getString(cursor, "Guid"));
        module.setName(getString(cursor, "Name"));
        module.setType(getString(cursor, "Type"));
        module.setLayout(getString(cursor, "Layout"));
        module.setJsonData(getString(cursor, "JsonData"));
        return module;
    }

    FeedItem readItem(Cursor cursor, Map<Long, Feed> feeds) {
        FeedItem item = new FeedItem();
        item.setFeedItemId(cursor.getLong(cursor.getColumnIndexOrThrow("FeedItemId")));
        long feedId = cursor.getLong(cursor.getColumnIndexOrThrow("FeedId"));
        // A row whose feed was deleted gets a bare Feed holding only the id, so getFeed() is never
        // null for an item read here.
        Feed feed = feeds.get(feedId);
        if (feed == null) {
            feed = new Feed();
            feed.setFeedId(feedId);
        }
        item.setFeed(feed);
        item.setGuid(getString(cursor, "Guid"));
        item.setTitle(getString(cursor, "Title"));
        item.setLink(getString(cursor, "Link"));
        item.setDescription(getString(cursor, "Description"));
        item.setAuthor(getString(cursor, "Author"));
        Long pubDate = getLong(cursor, "PubDate");
        item.setPubDate(pubDate == null ? null : new Date(pubDate));
        item.setEnclosureLink(getString(cursor, "EnclosureLink"));
        item.setEnclosureType(getString(cursor, "EnclosureType"));
        item.setEnclosureLength(getLong(cursor, "EnclosureLength"));
        Long duration = getLong(cursor, "EnclosureDuration");
        item.setEnclosureDuration(duration == null ? null : duration.intValue());
        Long position = getLong(cursor, "EnclosureCurrentPosition");
        item.setEnclosureCurrentPosition(position == null ? null : position.intValue());
        String images = getString(cursor, "Images");
        // Gson parses the stored JSON array back into a list; a NULL column stays null.
        item.setImages(images == null ? null : gson.<List<String>>fromJson(images, imagesType));
        // SQLite has no boolean type: flags are stored as 0 or 1, and any non-zero value reads as
        // true.
        item.setIsRead(cursor.getInt(cursor.getColumnIndexOrThrow("IsRead")) != 0);
        item.setIsStar(cursor.getInt(cursor.getColumnIndexOrThrow("IsStar")) != 0);
        item.setIsDeleted(cursor.getInt(cursor.getColumnIndexOrThrow("IsDeleted")) != 0);
        return item;
    }

    /**
     * NULL columns read as null, so absent text stays distinguishable from an empty string.
     */
    static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * Cursor.getLong would read NULL as 0; the isNull check keeps a missing date, length or
     * position as null.
     */
    static Long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }
}
