/*
 * Plain Gson target for one entry of MetadataModules; its field names are the JSON keys.
 */
package com.appyet.metadata;

/**
 * A module of the metadata. Id links it to its feeds and queries; Guid to the Module row seeded from it.
 */
public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    public String JsonData;
}
