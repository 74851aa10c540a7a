/*
 * Returned request bundle that adds a list of Transaction objects to the inherited app id and UAF
 * message.
 */
package com.miterio.cgfidosdk.msg;

import com.miterio.fidouaf.authenticator.msgs.Transaction;

import java.util.List;

public class ReturnAuthTransactionRequestBundle extends ReturnRequestBundle{
    public List<Transaction> transactions;
}
