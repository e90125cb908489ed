/*
 * stubs/: シリアルポートJNIライブラリ(android_serialport_api)の代替。
 * 既存のデバイスファイルを読み書き用に開く。termiosによる通信速度等の設定はJNI側の処理のため行わない。
 */
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

public class SerialPort {

    private final FileChannel channel;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    /**
     * デバイスファイルを読み書き用に開く。存在しないファイルは作成せずIOExceptionとする。
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        // The real library first tries su chmod on a device it cannot read or write and throws
        // SecurityException if that fails; this stub has no such step.
        this.channel = FileChannel.open(device.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
        this.inputStream = Channels.newInputStream(channel);
        this.outputStream = Channels.newOutputStream(channel);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() throws IOException {
        channel.close();
    }
}
