/*
 * Plain holder for one Module row, in which every getter returns its field and every setter stores
 * the value as given, with no checks, so the object fields may hold null.
 */
package com.appyet.data;

/**
 * A row of the Module table: one entry of the navigation (Feed, Media, FeedQuery, FeedGroup or Forum).
 */
public class Module {
    /**
     * Boxed Long, so it stays null until setModuleId is called.
     */
    private Long moduleId;
    private String guid;
    private String name;
    /**
     * Kept as a free string, and nothing here checks it against the module kinds.
     */
    private String type;
    private String layout;
    private String jsonData;
    /**
     * Primitive int, so it reads 0 until setUnreadCount is called and can never be null.
     */
    private int unreadCount;

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    /**
     * Unread, not deleted items of the module, counted when the module was loaded.
     */
    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
