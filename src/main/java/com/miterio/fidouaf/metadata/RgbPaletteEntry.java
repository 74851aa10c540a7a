/*
 * One palette colour as red, green and blue parts, each a nullable Short.
 */
package com.miterio.fidouaf.metadata;

public class RgbPaletteEntry {
    public Short r;
    public Short g;
    public Short b;
}
