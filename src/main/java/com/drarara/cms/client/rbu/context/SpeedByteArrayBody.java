/*
 * A multipart byte-array body that streams its bytes through a FlowCtrlInputStream tied to the
 * RBU_UPLOAD controller when the HTTP client writes it out.
 */
package com.drarara.cms.client.rbu.context;

import com.drarara.common.flowctrl.FlowControllers;
import com.drarara.common.flowctrl.FlowCtrlInputStream;
import org.apache.http.entity.mime.content.ByteArrayBody;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class SpeedByteArrayBody extends ByteArrayBody {

    private byte[] dataBytes;

    public SpeedByteArrayBody(byte[] data, String mimeType, String filename) {
        super(data, mimeType, filename);
        dataBytes = data;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Each call builds a fresh stream over the same array, so the body can be written more
        // than once.
        ByteArrayInputStream myStream = new ByteArrayInputStream(dataBytes);
        FlowCtrlInputStream fcs = new FlowCtrlInputStream(FlowControllers.RBU_UPLOAD, myStream);
        IOUtils.copy(fcs, out);
    }
}
