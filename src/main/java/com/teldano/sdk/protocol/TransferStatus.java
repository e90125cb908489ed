/*
 * Callback that Modem uses for progress after each attempt and for the final outcome.
 */
package com.teldano.sdk.protocol;

public interface TransferStatus {

    void onUpdate(long fileSize, long dataReaded, int errorCount, int maxErrors);

    void onComplete(boolean result);
}
