/*
 * Holds the AAIDs a relying party accepts, used to filter authenticators.
 */
package com.miterio.cgfidosdk.msg;

import java.util.List;

public class AcceptedAaid {

    public List<String> aaid;
}
