/*
 * Plain data holder for a PNG image's size, bit depth, colour type, compression, filter, interlace
 * and palette entries.
 */
package com.miterio.fidouaf.metadata;

import java.util.List;

public class DisplayPNGCharacteristicsDescriptor {
    public Long width;
    public Long height;
    public int bitDepth;
    public int colorType;
    public int compression;
    public int filter;
    public int interlace;
    public List<RgbPaletteEntry> plte;
}
