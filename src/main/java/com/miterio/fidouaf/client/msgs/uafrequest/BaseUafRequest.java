/*
 * Subclasses add their operation's fields; all share this header for op and appID.
 */
package com.miterio.fidouaf.client.msgs.uafrequest;

import com.miterio.fidouaf.client.msgs.OperationHeader;

/**
 * Fields shared by every UAF request; parsing as this class alone reads only the header.
 */
public class BaseUafRequest {
    public OperationHeader header;
}
