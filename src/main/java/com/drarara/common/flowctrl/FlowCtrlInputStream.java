/*
 * Counts each byte actually returned and hands that count to the controller after the read, so any
 * delay comes after the data arrives. read(byte[]) reaches the counted three-argument read through
 * FilterInputStream.
 */
package com.drarara.common.flowctrl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 经过流量控制器读取的输入流：控制器限速时，读取会被延迟
 */
public class FlowCtrlInputStream extends FilterInputStream {

    private final FlowControllers controller;

    public FlowCtrlInputStream(FlowControllers controller, InputStream in) {
        super(in);
        this.controller = controller;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // End of stream (-1) passes nothing to the controller.
        if (b != -1) {
            controller.pass(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int readLen = super.read(b, off, len);
        // Zero-length reads and end of stream are not counted.
        if (readLen > 0) {
            controller.pass(readLen);
        }
        return readLen;
    }
}
