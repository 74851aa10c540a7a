/*
 * Holds a major and minor version; the constructor takes primitive shorts and autoboxes them into
 * the Short fields.
 */
package com.miterio.fidouaf.general.msgs;

/**
 * UAF version. major and minor are boxed Shorts, so callers compare them with equals.
 */
public class Version {
    public Short major;
    public Short minor;

    public Version(short major, short minor) {
        this.major = major;
        this.minor = minor;
    }
}
