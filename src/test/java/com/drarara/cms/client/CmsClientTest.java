/*
 * Drives each CmsClient call the way an application would, against a CmsServerStub on an ephemeral
 * loopback port. startServer runs once before all tests: it starts the server, builds the shared
 * static client, creates BUCKET and uploads a generated 40x20 PNG as object "picture". The token,
 * showPic, mediaPfop and image tests read that object. Most other tests write under their own
 * object ids or their own buckets, so their results don't depend on test order.
 */
package com.drarara.cms.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarara.cms.client.exception.CmsClientException;
import com.drarara.cms.client.model.CmsObject;
import com.drarara.cms.client.model.FFmpegFormat;
import com.drarara.cms.client.model.ImgFormat;
import com.drarara.cms.client.model.PutObjectResult;
import com.drarara.cms.stub.CmsServerStub;
import com.drarara.common.enums.CmsCodeMessage;
import com.drarara.common.exception.CMSException;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of CmsClient, called as a caller does, against the CMS server stand-in started on a free loopback port.
 */
public class CmsClientTest {

    /**
     * The server is built with these same keys, so the client's requests are accepted; one test
     * changes only the secret to get a refusal.
     */
    private static final String ACCESS_KEY = "test-access";
    private static final String SECRET_KEY = "test-secret";
    /**
     * The bucket name is non-ASCII, so every request path here carries characters that a URL must
     * percent-encode.
     */
    private static final String BUCKET = "相册";

    /**
     * Set once by startServer and shared by every test; the endpoint has no trailing slash, so the
     * builders' paths are appended directly.
     */
    private static String endpoint;
    private static CmsClient client;
    /**
     * Exact bytes uploaded as "picture", kept for comparing downloads.
     */
    private static byte[] png;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 asks the system for any free port; getPort reads back the real one to build the
        // endpoint.
        CmsServerStub stub = new CmsServerStub(0, ACCESS_KEY, SECRET_KEY);
        stub.start();
        endpoint = "http://127.0.0.1:" + stub.getPort();
        client = new CmsClient(endpoint, ACCESS_KEY, SECRET_KEY);
        // An assertion failure in @BeforeClass stops every test in the class, and they all rely on
        // this bucket.
        assertTrue(client.creatBucket(BUCKET, "tenant", true, false));
        // 40x20 gives the source size that the cut, thumbnail and view results below are measured
        // against; the filled square keeps the pixels from being uniform.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(5, 5, 10, 10);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        png = out.toByteArray();
        upload("picture", png, null);
    }

    /**
     * Wraps the bytes in a fresh stream on each call; metadata may be null.
     */
    private static void upload(String id, byte[] data, Map<String, String> metadata) throws CMSException {
        client.simpleUpload(BUCKET, id, new ByteArrayInputStream(data), metadata);
    }

    private static byte[] read(CmsObject object) throws Exception {
        // Reads to end of stream, which per CmsObject also gives the connection back.
        return IOUtils.toByteArray(object.getObjectContent());
    }

    /** "width x height format" of an image answer */
    private static String describe(CmsObject object) throws Exception {
        // Decodes the whole answer from memory; a 10x5 PNG gives "10x5 png". If no ImageIO reader
        // recognizes the bytes, next() throws NoSuchElementException and the test errors.
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(read(object)))) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            BufferedImage image = reader.read(0);
            // Reader format names are lowercased, giving png, jpeg or tif as asserted below.
            return image.getWidth() + "x" + image.getHeight() + " " + reader.getFormatName().toLowerCase();
        }
    }

    /**
     * Passes only if the call throws CMSException with exactly this code; the exception's message
     * becomes the assertion message.
     */
    private static void assertFails(int code, Call call) {
        try {
            call.run();
            // fail throws AssertionError, an Error, so neither catch below swallows it.
            fail("expected CMSException " + code);
        } catch (CMSException e) {
            assertEquals(e.getMessage(), code, e.getCode());
        } catch (Exception e) {
            // Any other exception is wrapped so that it fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Like Runnable, but allowed to throw, so lambdas can call methods that throw CMSException.
     */
    private interface Call {
        void run() throws Exception;
    }

    @Test
    public void tokenIsAcceptedAndWrongSecretIsRefused() throws Exception {
        // generatePicUrl returns only a path; new URI(...).toASCIIString percent-encodes the
        // non-ASCII bucket name before HttpURLConnection sees it.
        HttpURLConnection conn = (HttpURLConnection) new URL(new URI(endpoint + client.generatePicUrl(BUCKET, "picture")).toASCIIString()).openConnection();
        // With the genToken value in this header, the picture path answers 200 with the original
        // PNG.
        conn.setRequestProperty("x-ycore-cms-token", client.genToken());
        assertEquals(200, conn.getResponseCode());
        assertArrayEquals(png, IOUtils.toByteArray(conn.getInputStream()));

        // Same access key but a different secret: the delete must be refused, and "picture"
        // survives for the later tests.
        CmsClient wrong = new CmsClient(endpoint, ACCESS_KEY, "not-the-secret");
        try {
            wrong.simpleDelete(BUCKET, "picture");
            fail("a wrong secret key must be refused");
        } catch (CMSException e) {
            // The refusal is an HTTP status failure (1001) whose message carries errorCode=401.
            assertEquals(CmsCodeMessage.BIZ_HTTP_STATE_FAIL.getCode(), e.getCode());
            assertTrue(e.getMessage(), e.getMessage().contains("errorCode=401"));
        }
    }

    @Test
    public void uploadNeedsABucketMadeByCreatBucket() throws Exception {
        // Other flag values still give a bucket that accepts uploads.
        assertTrue(client.creatBucket("新桶", "tenant", false, true));
        assertTrue(client.simpleUpload("新桶", "a", new ByteArrayInputStream(new byte[] {1}), null));
        // An upload to a bucket that was never made is refused with code 404.
        assertFails(404, () -> client.simpleUpload("never-made", "a", new ByteArrayInputStream(new byte[] {1}), null));
    }

    @Test
    public void simpleUploadCallsBackAndDownloadsTheSameBytes() throws Exception {
        // Holds the one expected callback body.
        BlockingQueue<String> callbacks = new ArrayBlockingQueue<>(1);
        // A separate JDK HttpServer on another free port receives the callback.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/done", ex -> {
            callbacks.add(IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8));
            // A length of -1 tells HttpServer that there is no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        receiver.start();
        try {
            byte[] data = "带回调的内容".getBytes(StandardCharsets.UTF_8);
            String callbackUrl = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/done";
            // This overload takes an extra boolean and a callback URL; the upload must return true
            // before the callback is awaited.
            assertTrue(client.simpleUpload(BUCKET, "callback", false, new ByteArrayInputStream(data),
                    Collections.singletonMap("kind", "note"), callbackUrl));
            // Waits up to 10 s; if no callback arrives, poll gives null, Gson returns null, and
            // the next line fails with NullPointerException.
            Map<?, ?> notice = new Gson().fromJson(callbacks.poll(10, TimeUnit.SECONDS), Map.class);
            // The callback JSON names the bucket and the object id.
            assertEquals(BUCKET, notice.get("bucket"));
            assertEquals("callback", notice.get("objectId"));
            assertArrayEquals(data, read(client.simpleDownload(BUCKET, "callback", false)));
        } finally {
            // Runs even after a failed assertion, so the receiver's port is freed; 0 means no
            // grace period.
            receiver.stop(0);
        }
    }

    @Test
    public void simpleDownloadPublicAndPrivate() throws Exception {
        byte[] data = "download me".getBytes(StandardCharsets.UTF_8);
        upload("download", data, null);
        // Both access modes return the uploaded bytes unchanged.
        assertArrayEquals(data, read(client.simpleDownload(BUCKET, "download", false)));
        assertArrayEquals(data, read(client.simpleDownload(BUCKET, "download", true)));
    }

    @Test
    public void simpleDeleteRemovesTheObject() throws Exception {
        upload("delete", new byte[] {1, 2}, null);
        assertTrue(client.simpleDelete(BUCKET, "delete"));
        // Downloading a deleted object is reported as 1001, an HTTP status failure, rather than as
        // body code 404.
        assertFails(CmsCodeMessage.BIZ_HTTP_STATE_FAIL.getCode(), () -> client.simpleDownload(BUCKET, "delete", false));
    }

    @Test
    public void showPicReturnsTheImage() throws Exception {
        // showPic returns the stored PNG byte for byte.
        assertArrayEquals(png, read(client.showPic(BUCKET, "picture")));
    }

    @Test
    public void searchIdByMetaFindsExactMatches() throws Exception {
        // A bucket of its own, so only a, b and c are searched.
        client.creatBucket("search", "tenant", true, false);
        client.simpleUpload("search", "a", new ByteArrayInputStream(new byte[1]), meta("color", "红色", "size", "1"));
        client.simpleUpload("search", "b", new ByteArrayInputStream(new byte[1]), meta("color", "红色", "size", "2"));
        client.simpleUpload("search", "c", new ByteArrayInputStream(new byte[1]), meta("color", "深红色"));
        // Values must match exactly: c's value contains the searched one but differs, so it is
        // left out, and the list must be exactly [a, b] in that order.
        assertEquals(Arrays.asList("a", "b"), client.searchIdByMeta("search", meta("color", "红色")));
        // Every given pair must match, and only b has both the color and size 2.
        assertEquals(Arrays.asList("b"), client.searchIdByMeta("search", meta("color", "红色", "size", "2")));
    }

    /**
     * Builds a HashMap from alternating key and value arguments; a repeated key keeps its last
     * value, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> meta(String... keyValues) {
        Map<String, String> metadata = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            metadata.put(keyValues[i], keyValues[i + 1]);
        }
        return metadata;
    }

    @Test
    public void fuzzyQueryFindsPartsOfValuesPageByPage() throws Exception {
        // A bucket of its own, so the query sees only x1, x2, x3 and y.
        client.creatBucket("fuzzy", "tenant", true, false);
        for (String id : Arrays.asList("x1", "x2", "x3")) {
            // Each of these titles contains the queried fragment; y's title does not.
            client.simpleUpload("fuzzy", id, new ByteArrayInputStream(new byte[1]), meta("title", "春天的故事" + id));
        }
        client.simpleUpload("fuzzy", "y", new ByteArrayInputStream(new byte[1]), meta("title", "秋天"));
        // Pages are zero-based: page 0 of size 2 holds x1 and x2, page 1 holds the remaining x3,
        // and joined they list all three in order.
        List<String> first = client.fuzzyQueryObjectsPaged("fuzzy", meta("title", "的故事"), 0, 2);
        List<String> second = client.fuzzyQueryObjectsPaged("fuzzy", meta("title", "的故事"), 1, 2);
        List<String> all = new ArrayList<>(first);
        all.addAll(second);
        assertEquals(2, first.size());
        assertEquals(Arrays.asList("x1", "x2", "x3"), all);
    }

    @Test
    public void getVideoInfoReadsMediaAndRefusesText() throws Exception {
        // 16000 zero bytes at 8000 Hz, 16-bit mono (2 bytes per frame) make 8000 frames, which is
        // exactly 1.0 s of audio.
        byte[] samples = new byte[16000];
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // Writes a WAV header before the samples, so the stored object is a real media file.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, 8000),
                AudioFileFormat.Type.WAVE, wav);
        upload("sound", wav.toByteArray(), null);
        upload("text", "plain words, not media".getBytes(StandardCharsets.UTF_8), null);
        // avinfo must give the same answer through public and private access.
        for (boolean isPrivate : new boolean[] {false, true}) {
            FFmpegFormat info = client.getVideoInfo(BUCKET, "sound", isPrivate);
            assertEquals("wav", info.getFormatName());
            // The duration must be within 0.05 s of the 1.0 s computed above.
            assertEquals(1.0, info.getDuration(), 0.05);
        }
        // Content that is not media is refused with code 400.
        assertFails(400, () -> client.getVideoInfo(BUCKET, "text", false));
    }

    @Test
    public void mediaPfopStartsAJob() throws Exception {
        // Only a non-empty answer is checked, both with and without a notify URL.
        assertFalse(client.mediaPfop(BUCKET, "picture", "avthumb/mp4", "http://127.0.0.1:1/n", false).isEmpty());
        assertFalse(client.mediaPfop(BUCKET, "picture", "avthumb/mp4", null, true).isEmpty());
        // A missing object gives code 404.
        assertFails(404, () -> client.mediaPfop(BUCKET, "missing", "avthumb/mp4", null, false));
    }

    @Test
    public void imageOperationsPublicAndPrivate() throws Exception {
        for (boolean isPrivate : new boolean[] {false, true}) {
            // From the 40x20 source, imageCut with 10, 5, 2, 3 must answer a 10x5 PNG.
            assertEquals("10x5 png", describe(client.imageCut(BUCKET, "picture", 10, 5, 2, 3, isPrivate)));
            // Thumbnail "50" turns 40x20 into 20x10.
            assertEquals("20x10 png", describe(client.imageThumbnail(BUCKET, "picture", "50", isPrivate)));
            // Format conversion keeps 40x20; JPG decodes as jpeg and TIF as tif.
            assertEquals("40x20 jpeg", describe(client.imageFormat(BUCKET, "picture", ImgFormat.JPG, isPrivate)));
            assertEquals("40x20 tif", describe(client.imageFormat(BUCKET, "picture", ImgFormat.TIF, isPrivate)));
            // imageView with "1/20" gives 20x10, and with "3/5" gives 10x5.
            assertEquals("20x10 png", describe(client.imageView(BUCKET, "picture", "1/20", isPrivate)));
            assertEquals("10x5 png", describe(client.imageView(BUCKET, "picture", "3/5", isPrivate)));
            // Gson parses JSON numbers into Double for a raw Map, hence 40.0 and the double cast
            // of png.length.
            Map<?, ?> info = new Gson().fromJson(client.imageInfo(BUCKET, "picture", isPrivate), Map.class);
            assertEquals(40.0, info.get("width"));
            assertEquals(20.0, info.get("height"));
            assertEquals("png", info.get("format"));
            assertEquals((double) png.length, info.get("size"));
        }
    }

    @Test
    public void putObjectByAdminStoresTheObject() throws Exception {
        byte[] data = "admin upload".getBytes(StandardCharsets.UTF_8);
        // Fully qualified because model.CmsObject is the imported class; this is the store bean.
        com.drarara.cms.store.CmsObject object = new com.drarara.cms.store.CmsObject();
        object.setBucket(BUCKET);
        object.setId("管理员对象");
        object.setContent(new ByteArrayInputStream(data));
        object.setContentLength(data.length);
        object.setMetadata(meta("owner", "admin"));
        object.setTenant("tenant");
        // putObjectByAdmin returns the stored object's id, here the same non-ASCII id.
        assertEquals("管理员对象", client.putObjectByAdmin(object));
        assertArrayEquals(data, read(client.simpleDownload(BUCKET, "管理员对象", false)));
    }

    @Test
    public void putObjectViaRBUUploadsBlocks() throws Exception {
        // A fresh client on which initRBU has not yet been called.
        CmsClient rbu = new CmsClient(new CmsPassport(endpoint, ACCESS_KEY, SECRET_KEY));
        ObjectMetadata metadata = new ObjectMetadata();
        try {
            // Before initRBU, the call is refused with the unchecked CmsClientException, not
            // CMSException.
            rbu.putObjectViaRBU(BUCKET, "rbu", new ByteArrayInputStream(new byte[1]), metadata, 10);
            fail("initRBU must come first");
        } catch (CmsClientException expected) {
        }
        rbu.initRBU();
        try {
            // After initRBU, ObjectMetadata without a content length is still refused.
            rbu.putObjectViaRBU(BUCKET, "rbu", new ByteArrayInputStream(new byte[1]), metadata, 10);
            fail("the content length is required");
        } catch (CmsClientException expected) {
        }

        byte[] data = new byte[1000];
        // The seeded Random gives the same 1000 bytes on every run.
        new java.util.Random(7).nextBytes(data);
        metadata.setContentLength(data.length);
        metadata.setUserMetadata(meta("source", "分片"));
        PutObjectResult result = rbu.putObjectViaRBU(BUCKET, "rbu", new ByteArrayInputStream(data), metadata, 300);
        // The returned ETag is the lowercase MD5 hex of the whole content.
        assertEquals(DigestUtils.md5Hex(data), result.getETag());
        assertArrayEquals(data, read(rbu.simpleDownload(BUCKET, "rbu", false)));
        // The object is found by the metadata set on ObjectMetadata, so that metadata was stored.
        assertEquals(Arrays.asList("rbu"), rbu.searchIdByMeta(BUCKET, meta("source", "分片")));

        // Sends the same bytes from a file stream through the store.CmsObject overload.
        File file = File.createTempFile("rbu", ".bin");
        FileUtils.writeByteArrayToFile(file, data);
        com.drarara.cms.store.CmsObject object = new com.drarara.cms.store.CmsObject();
        object.setBucket(BUCKET);
        object.setId("rbu-file");
        object.setContent(new FileInputStream(file));
        object.setContentLength(data.length);
        assertEquals(DigestUtils.md5Hex(data), rbu.putObjectViaRBU(object, 256).getETag());
        assertArrayEquals(data, read(rbu.simpleDownload(BUCKET, "rbu-file", false)));
        file.delete();
    }

    @Test
    public void initRBUSpeedLimitThrottlesUntilDropped() throws Exception {
        // 96 KB at 32 KB/s takes about 3 s when limited.
        int kiloBytes = 96;
        int limitKBps = 32;
        byte[] data = new byte[kiloBytes * 1024];
        // The limit set here must be lifted by the later no-argument initRBU, as the second
        // assertion checks.
        client.initRBU(limitKBps);
        long limited = timedRbuUpload(data);
        client.initRBU();
        long free = timedRbuUpload(data);
        // The floor is (96 / 32 - 1) * 1000 = 2000 ms, one second below the ideal 3 s.
        assertTrue("limited upload took " + limited + " ms", limited >= (kiloBytes / limitKBps - 1) * 1000L);
        // The unlimited run must take less than half the limited time.
        assertTrue("unlimited " + free + " ms vs limited " + limited + " ms", free < limited / 2);
    }

    /**
     * Times one RBU upload in milliseconds; both runs reuse the object id "limited".
     */
    private static long timedRbuUpload(byte[] data) {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(data.length);
        long start = System.nanoTime();
        client.putObjectViaRBU(BUCKET, "limited", new ByteArrayInputStream(data), metadata, 32 * 1024);
        return (System.nanoTime() - start) / 1000000;
    }

    @Test
    public void urlBuildersFillTheirTemplates() {
        // The builders return server-relative paths: public forms insert the access key, then the
        // bucket and object, then the operation's arguments.
        String k = ACCESS_KEY;
        assertEquals("/object/download/" + k + "/b/o", client.generateDownloadUrl("b", "o", CmsPath.SIMPLE_OBJECT_DOWNLOAD_PATH));
        // The private download form takes the path template and a token, and carries no access
        // key.
        assertEquals("/object/download/t", client.privateDownloadUrl(CmsPath.SIMPLE_OBJECT_PRIVATE_DOWNLOAD_PATH, "t"));
        assertEquals("/object/image/accKey/" + k + "/b/o", client.generatePicUrl("b", "o"));
        // The cut arguments are appended in call order: 100, 50, 10, 20.
        assertEquals("/imageCut/" + k + "/b/o/100/50/10/20", client.generateCutImageUrl("b", "o", 100, 50, 10, 20));
        // The private image forms keep the access key but put the token in place of the bucket and
        // object.
        assertEquals("/imageCut/private/" + k + "/t/100/50/10/20", client.generatePrivateCutImageUrl("t", 100, 50, 10, 20));
        assertEquals("/imageThumbnail/" + k + "/b/o/50", client.generateThumbnailUrl("b", "o", "50"));
        assertEquals("/imageThumbnail/private/" + k + "/t/50", client.generatePrivateThumbnailUrl("t", "50"));
        assertEquals("/imageFormat/" + k + "/b/o/PNG", client.generateFormatImageUrl("b", "o", "PNG"));
        assertEquals("/imageFormat/private/" + k + "/t/PNG", client.generatePrivateFormatImageUrl("t", "PNG"));
        // Slashes in the view argument pass through unencoded, as 1/200 shows.
        assertEquals("/imageView/" + k + "/b/o/1/200", client.generateImageViewUrl("b", "o", "1/200"));
        assertEquals("/imageView/private/" + k + "/t/1/200", client.generatePrivateImageViewUrl("t", "1/200"));
        assertEquals("/watermark/" + k + "/b/o/text_x", client.generateWaterMarkViewUrl("b", "o", "text_x"));
        assertEquals("/rotate/" + k + "/b/o/90", client.generateRotateViewUrl("b", "o", "90"));
        assertEquals("/imageView2/" + k + "/b/o/w-1024-PNG", client.generateViewUrl("b", "o", "w-1024-PNG"));
    }

    @Test
    public void encodeKeyAndClasspathProperties() {
        Map<String, String> map = new HashMap<>();
        map.put("b", "2");
        map.put("a", "1");
        // Entries are put b first, then a; the key is the MD5 hex of a=1&b=2, with each pair as
        // key=value and pairs joined by &.
        assertEquals(DigestUtils.md5Hex("a=1&b=2"), CmsClient.getEncodeKey(map));
        // Reads a properties file from the test classpath; the non-ASCII value must come back
        // intact.
        assertEquals("你好", CmsClient.loadClasspathProperties("cms-test.properties").getProperty("greeting"));
    }
}
