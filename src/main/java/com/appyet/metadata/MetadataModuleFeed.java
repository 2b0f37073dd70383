/*
 * Plain Gson target for one entry of MetadataModuleFeeds, with field names as the JSON keys.
 */
package com.appyet.metadata;

/**
 * A feed of a metadata module (ModuleId = MetadataModule.Id); Guid links it to its Feed row.
 */
public class MetadataModuleFeed {
    public String Guid;
    public long ModuleId;
    public String Title;
    public String Link;
    public boolean IsAllowDelete;
}
