/*
 * BroadcastReceiver that registers itself for the scan-data action as soon as it is constructed,
 * and passes each received byte array to the supplied listener.
 */
package com.teldano.sdk.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * バーコードのイベントを受け取るBroadcastReceiver。<br>
 *
 * インテントを受け取ったらonDataReceivedのコールバックを通して通知する。<br>
 */
public class BarcodeReceiver extends BroadcastReceiver {

    private BarcodeEventListener barcodeEventListener;

    public BarcodeReceiver(BarcodeEventListener barcodeEventListener, Context context) {
        // インスタンスを生成したときにブロードキャスト受信設定を行う。
        // バーコードは自アプリのBarcodeServiceから届くため、他アプリからのブロードキャストは受けない
        IntentFilter filter = new IntentFilter("android.intent.action.teldano.barcodescanner.scandata");
        // The flag argument for non-exported receivers exists only from API 33, so older releases
        // use the two-argument registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        this.barcodeEventListener = barcodeEventListener;
    }


    /**
     * The listener receives null when the intent carries no scanData extra.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // インテントの種類の確認 (今のところ以下の定義のみ)
        String action = "android.intent.action.teldano.barcodescanner.scandata";
        // Ignores any intent whose action differs, including one with a null action.
        if (!action.equals(intent.getAction())) {
            return;
        }

        // 受信データ
        byte[] scanData = intent.getByteArrayExtra("scanData");

        // コールバック呼び出し
        this.barcodeEventListener.onDataReceived(scanData);
    }
}
