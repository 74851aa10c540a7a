/*
 * Public fields for one UAF extension: its id, its data and the fail_if_unknown flag.
 */
package com.miterio.fidouaf.general.msgs;

/**
 * UAF extension; fail_if_unknown is boxed, so a missing value stays null.
 */
public class Extension {
    public String id;
    public String data;
    public Boolean fail_if_unknown;
}
