/*
 * Gson TypeToken for Map<String, String>, subclassed so the generic type survives at runtime,
 * which also carries a TransactionImpl.
 */
package com.brirara.android;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class TransactionMapToken extends TypeToken<Map<String, String>> {

    final TransactionImpl transaction;

    TransactionMapToken(TransactionImpl transaction) {
        this.transaction = transaction;
    }
}
