/*
 * Theme values read from the MetadataTheme object of metadata.json; the colours are strings.
 */
package com.appyet.metadata;

public class MetadataTheme {
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
    public boolean IsDarkTheme;
}
