/*
 * stubs/: シリアルポートJNIライブラリ(android_serialport_api)の代替。
 * /proc/tty/driversからserial種別のドライバを探し、/dev以下の該当デバイスのパスを返す。
 */
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {

    /**
     * 全シリアルデバイスのパスを取得する。
     *
     * @return デバイスパスの配列
     */
    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<String>();
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get("/proc/tty/drivers"));
        } catch (IOException e) {
            return new String[0];
        }
        File[] files = new File("/dev").listFiles();
        if (files == null) return new String[0];
        for (String line : lines) {
            // 形式: ドライバ名 デバイスルート メジャー番号 マイナー番号 種別
            String[] fields = line.trim().split("\\s+");
            if (fields.length < 5 || !"serial".equals(fields[fields.length - 1])) continue;
            for (File file : files) {
                if (file.getAbsolutePath().startsWith(fields[1])) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        return paths.toArray(new String[0]);
    }
}
