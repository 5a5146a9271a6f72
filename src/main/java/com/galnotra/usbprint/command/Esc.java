/*
 * Builds an ESC/POS byte sequence by appending to one Vector in call order. getCommand returns
 * that live Vector, not a copy.
 */
package com.galnotra.usbprint.command;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * @Description: ESC/POS 小票指令，按顺序保存要发送给打印机的字节
 */
public class Esc {

    private final Vector<Byte> command = new Vector<>();

    public Vector<Byte> getCommand() {
        return command;
    }

    /** ESC @：初始化打印机 */
    public void addInitializePrinter() {
        command.add((byte) 0x1B);
        command.add((byte) 0x40);
    }

    /** 文字按 GB18030 编码 */
    public void addText(String text) {
        // Common Chinese characters take two bytes each in GB18030, while ASCII takes one.
        for (byte b : text.getBytes(Charset.forName("GB18030"))) {
            command.add(b);
        }
    }

    /** LF：打印并换行 */
    public void addPrintAndLineFeed() {
        command.add((byte) 0x0A);
    }
}
