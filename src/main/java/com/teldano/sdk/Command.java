package com.teldano.sdk;

/**
 * スキャナ機器へのコマンド送信を表すインターフェース。<br>
 *
 */
public interface Command {
}
