/*
 * Wraps a UAF protocol message string with untyped additional data; toString prints both and
 * quotes the message.
 */
package com.miterio.fidouaf.client.msgs;

public class UAFMessage {
    public String uafProtocolMessage;
    public Object additionalData;


    public String toString() {
        return "UAFMessage{" +
                "uafProtocolMessage='" + uafProtocolMessage + '\'' +
                ", additionalData=" + additionalData +
                '}';
    }
}
