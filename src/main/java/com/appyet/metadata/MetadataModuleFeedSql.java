/*
 * Gson target for one entry of MetadataModuleFeedSqls; its names match the JSON keys.
 */
package com.appyet.metadata;

/**
 * The query of a FeedQuery module (ModuleId = MetadataModule.Id): a WHERE clause over the FeedItem table.
 */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
