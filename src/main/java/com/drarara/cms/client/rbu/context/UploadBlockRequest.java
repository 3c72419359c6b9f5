/*
 * Uploads an object to the RBU service block by block. The content is split into fixed-size
 * blocks, and each block still marked '0' is read from a file channel shared through the context,
 * posted with its index and upload ID, and checked against the MD5 the server returns. After the
 * loop the request hands off to GetProfileRequest, whose response becomes the result. Input that
 * is not a FileInputStream is first copied to a temp file so blocks can be memory-mapped by
 * offset. Read, hash and remote-write times are added to the context's perf record.
 */
package com.drarara.cms.client.rbu.context;

import com.drarara.cms.client.rbu.RBUObject;
import com.drarara.cms.client.rbu.RBUResponse;
import com.drarara.cms.rbu.PathUtil;
import com.drarara.cms.rest.RestResponse;
import com.drarara.common.enums.CmsCodeMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class UploadBlockRequest extends RBURequest {
    private RBUContext context;
    /**
     * One char per block: '0' means the block still needs uploading, and sendRequest sets it to
     * '1' after that block's upload returns.
     */
    private char[] blockState;
    private long blockCount;
    private PathUtil pathUtil;
    private ContextPerf perf;

    /**
     * blockCount is taken from the string's length rather than from the object size, so the string
     * is expected to hold one char per block.
     */
    public UploadBlockRequest(RBUContext context, String blockState) {
        this.blockState = blockState.toCharArray();
        this.context = context;
        blockCount = blockState.length();
        this.pathUtil = new PathUtil(this.context.getBlockRootDir().getAbsolutePath());
    }

    public UploadBlockRequest(RBUContext context) {
        this.context = context;
        RBUObject obj = this.context.getRbuObject();
        // Ceiling division: contentLength 10 and blockBytes 4 give 2 full blocks plus 1 for the
        // 2-byte remainder, so 3 blocks.
        this.blockCount = obj.getContentLength() / obj.getBlockBytes();
        if (obj.getContentLength() % obj.getBlockBytes() != 0) {
            this.blockCount += 1;
        }
        this.prepareBlockState();
        this.pathUtil = new PathUtil(this.context.getBlockRootDir().getAbsolutePath());
    }

    /**
     * Marks every block as pending.
     */
    private void prepareBlockState() {
        StringBuffer sbuffer = new StringBuffer();
        for (int i = 0; i < this.blockCount; i++) {
            sbuffer.append('0');
        }
        this.blockState = sbuffer.toString().toCharArray();
    }

    public RBUResponse sendRequest() throws IOException {
        this.perf = this.context.perf("UploadBlockRequest");
        long t0 = System.currentTimeMillis();
        RBUObject obj = this.context.getRbuObject();
        // The channel must exist before any block is read, because readBlockBuffer maps it by
        // offset.
        initFileChannel(obj);
        long t1 = System.currentTimeMillis();
        this.perf.addCostDetail("initFileChannel:" + (t1 - t0));
        // Blocks go up in index order; a block that runs out of retries throws out of the loop,
        // leaving it and later pending blocks at '0'.
        for (int i = 0; i < this.blockCount; i++) {
            if (this.blockState[i] == '0') {
                this.uploadBlock(i, 3);
                this.blockState[i] = '1';
            }
        }
        this.perf.addCostDetail("localRead:" + perf.localReadCost);
        this.perf.addCostDetail("calMD5:" + perf.calMd5Cost);
        this.perf.addCostDetail("writeServer:" + perf.remoteWriteCost);

        return new GetProfileRequest(this.context).sendRequest();
    }

    private void initFileChannel(RBUObject obj) throws IOException {
        // A channel already held by the context is reused, so the input stream is consumed only on
        // the first call.
        if (this.context.getChannel() != null) {
            return;
        }
        InputStream inputStream = obj.getInputStream();
        if (inputStream instanceof FileInputStream) {
            FileInputStream fis = (FileInputStream) inputStream;
            this.context.setChannel(fis.getChannel());
        } else {
            // A generic stream can't be mapped, so it is copied in full to a temp file under the
            // upload's root path and that file's channel is used.
            String uploadID = this.context.getRbuObject().getUploadID();
            File tempPath = this.pathUtil.getObjectRootPath(uploadID);
            FileUtils.forceMkdir(tempPath);
            File tempFile = new File(tempPath, this.context.tempFileName());
            FileUtils.copyInputStreamToFile(inputStream, tempFile);
            FileInputStream fis = new FileInputStream(tempFile);
            this.context.setChannel(fis.getChannel());
        }
    }

    /**
     * Each failed attempt (MD5 mismatch, non-success code or IOException from the HTTP call)
     * decrements tryTimes and recurses. Starting at 3, that allows up to 3 POSTs before the final
     * IOException. A read failure happens before the try block and propagates without a retry.
     */
    private void uploadBlock(int index, int tryTimes) throws IOException {
        String bucket = this.context.getRbuObject().getBucket();
        String object = this.context.getRbuObject().getObjectID();
        String uploadId = this.context.getRbuObject().getUploadID();
        String requestURL = String.format("%s/rbu/%s/%s?index=%d&uploadId=%s",
                this.context.getServiceURL(),
                bucket,
                object,
                index,
                uploadId);
        HttpPost post = new HttpPost(requestURL);
        post.setHeader("x-ycore-cms-token", this.context.getToken());

        long t0 = System.currentTimeMillis();
        byte[] blockBuffer = this.readBlockBuffer(index);
        long t1 = System.currentTimeMillis();
        this.perf.localReadCost += (t1 - t0);
        // Compared case-insensitively with the hex MD5 the server returns under X-Ycore-Block-MD5.
        String clientMd5 = DigestUtils.md5Hex(blockBuffer);
        long t2 = System.currentTimeMillis();
        this.perf.calMd5Cost += (t2 - t1);
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.addPart("file", new SpeedByteArrayBody(blockBuffer,
                ContentType.DEFAULT_BINARY.getMimeType(), this.context.indexTempName(index)));
        post.setEntity(entity);
        try {

            HttpResponse httpResp = this.context.getHttpClient().execute(post);
            RBUResponse resp = this.parseRbuResponse(httpResp);
            RestResponse<Map<String, String>> restResp = this.parseRestResponse(httpResp, resp, String.class, String.class);
            if (restResp.getCode() == CmsCodeMessage.SUCCESS.getCode()) {
                String serverMD5 = restResp.getContent().get("X-Ycore-Block-MD5");
                if (!clientMd5.equalsIgnoreCase(serverMD5)) {
                    System.out.println("md5 check faild for block " + index);
                    tryTimes--;
                } else {
                    long t3 = System.currentTimeMillis();
                    // Counts from after hashing, so it includes building the entity and the HTTP
                    // round trip, and only for the attempt that succeeds.
                    this.perf.remoteWriteCost += (t3 - t2);
                    return;
                }
            } else {
                tryTimes--;
            }
        } catch (IOException e) {
            e.printStackTrace();
            tryTimes--;
        } finally {
            // Runs on every path, including the successful return, so the client's connection is
            // freed before any retry.
            post.releaseConnection();
        }
        // failed attempt: retry while attempts remain
        if (tryTimes > 0) {
            this.uploadBlock(index, tryTimes);
        } else {
            throw new IOException("upload block faild after retries.");
        }
    }

    private byte[] readBlockBuffer(int index) throws IOException {
        // Example: with blockBytes 4 and contentLength 10, index 2 starts at 8, and as the last
        // block its length becomes 10 - 8 = 2.
        long beginPos = index * this.context.getRbuObject().getBlockBytes();
        long length = this.context.getRbuObject().getBlockBytes();
        if (index == this.blockCount - 1) {
            length = this.context.getRbuObject().getContentLength() - beginPos;
        }
        MappedByteBuffer buffer = this.context.getChannel()
                .map(FileChannel.MapMode.READ_ONLY,
                        beginPos,
                        length);
        if (!buffer.isLoaded()) {
            buffer.load();
        }
        // The cast means a block must fit in an int-sized array.
        byte[] result = new byte[(int) length];
        buffer.get(result, 0, (int) length);
        return result;
    }
}
