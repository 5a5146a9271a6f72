/*
 * Builds TSPL label commands as text lines, each ended with CRLF and encoded as GB18030, appended
 * in call order to one Vector that getCommand returns as is.
 */
package com.galnotra.usbprint.command;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * @Description: TSPL 标签指令，每行以 CRLF 结尾，按顺序保存要发送给打印机的字节
 */
public class Label {

    private final Vector<Byte> command = new Vector<>();

    public Vector<Byte> getCommand() {
        return command;
    }

    /** 标签尺寸，单位 mm */
    public void addSize(int width, int height) {
        addLine("SIZE " + width + " mm," + height + " mm");
    }

    /** 清除图像缓冲区 */
    public void addCls() {
        addLine("CLS");
    }

    /** 文字按 GB18030 编码 */
    public void addText(int x, int y, String text) {
        addLine("TEXT " + x + "," + y + ",\"TSS24.BF2\",0,1,1,\"" + text + "\"");
    }

    /** 打印 count 张 */
    public void addPrint(int count) {
        addLine("PRINT " + count);
    }

    private void addLine(String line) {
        // For example, addSize(40, 30) appends the 18 bytes of "SIZE 40 mm,30 mm" plus CR LF.
        for (byte b : (line + "\r\n").getBytes(Charset.forName("GB18030"))) {
            command.add(b);
        }
    }
}
