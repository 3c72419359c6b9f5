/*
 * CMS服务端的替身（stand-in），不是真正的CMS服务：只供本SDK的测试与示例在本机使用。
 * 它只提供SDK调用的路径（CmsPath与rbu/context中的请求），bucket、对象、分片上传与媒体处理任务都保存在内存中；
 * 媒体信息由ffprobe读取，图片操作由javax.imageio完成，媒体处理（pfop）只检查并记录任务。
 */
package com.drarara.cms.stub;

import com.drarara.cms.rest.RestResponse;
import com.drarara.common.enums.CmsCodeMessage;
import com.drarara.model.Token;
import com.drarara.utils.EncryptUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RasterFormatException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 启动：java CmsServerStub 端口 accessKey secretKey，SDK的服务地址为 http://127.0.0.1:端口
 */
public class CmsServerStub {

    private static final Gson GSON = new Gson();
    private static final String META_PREFIX = "x-cms-object-meta-";
    private static final String META_ENCODED = "x-ycore-meta-encoded";
    private static final int NOT_FOUND = CmsCodeMessage.HTTP_NOT_FOUND.getCode();
    private static final int BAD_INPUT = 400;

    private final String accessKey;
    private final String secretKey;
    private final HttpServer server;
    /** bucket名 -> (对象id -> 对象) */
    private final Map<String, Map<String, StoredObject>> buckets = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /** persistentId -> 媒体处理任务的参数 */
    private final Map<String, Map<String, String>> pfopJobs = new ConcurrentHashMap<>();

    public CmsServerStub(int port, String accessKey, String secretKey) throws IOException {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        CmsServerStub stub = new CmsServerStub(Integer.parseInt(args[0]), args[1], args[2]);
        stub.start();
        System.out.println("CMS server stand-in on http://127.0.0.1:" + stub.getPort());
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private static class StoredObject {
        final byte[] data;
        final Map<String, String> metadata;
        final String tenant;

        StoredObject(byte[] data, Map<String, String> metadata, String tenant) {
            this.data = data;
            this.metadata = metadata;
            this.tenant = tenant;
        }
    }

    private static class Upload {
        final String bucket;
        final String objectId;
        final byte[][] blocks;
        String mergeState = "UPLOADING";
        String etag;

        Upload(String bucket, String objectId, int blockCount) {
            this.bucket = bucket;
            this.objectId = objectId;
            this.blocks = new byte[blockCount][];
        }
    }

    private static class Picture {
        final BufferedImage image;
        final String format;

        Picture(BufferedImage image, String format) {
            this.image = image;
            this.format = format;
        }
    }

    /** 失败：RestResponse路径返回此code，返回字节或列表的路径以此作HTTP状态码 */
    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] seg = ex.getRequestURI().getPath().substring(1).split("/");
        try {
            if (!tokenValid(ex.getRequestHeaders().getFirst("x-ycore-cms-token"))) {
                send(ex, 401, null, null);
            } else {
                route(ex, seg);
            }
        } catch (Failure f) {
            fail(ex, seg, f.code, f.getMessage());
        } catch (IllegalArgumentException | IndexOutOfBoundsException | RasterFormatException e) {
            fail(ex, seg, BAD_INPUT, String.valueOf(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, null, null);
        } finally {
            ex.close();
        }
    }

    private static void fail(HttpExchange ex, String[] seg, int code, String message) throws IOException {
        boolean answersBody = seg[0].matches("index|image(Cut|Thumbnail|Format|View)")
                || ("object".equals(seg[0]) && seg.length > 1 && seg[1].matches("download|image"));
        if (answersBody) {
            send(ex, code, null, null);
        } else {
            json(ex, code, message, null);
        }
    }

    /** 令牌：URL安全Base64("RC4密文.accessKey")，密文用secretKey解开是credential为该accessKey的Token JSON */
    private boolean tokenValid(String header) {
        try {
            String raw = new String(Base64.getUrlDecoder().decode(header), StandardCharsets.UTF_8);
            int dot = raw.lastIndexOf('.');
            if (!accessKey.equals(raw.substring(dot + 1))) {
                return false;
            }
            Token token = GSON.fromJson(EncryptUtil.convertRC4(raw.substring(0, dot), secretKey), Token.class);
            return token != null && accessKey.equals(token.getCredential());
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void route(HttpExchange ex, String[] seg) throws Exception {
        String key = ex.getRequestMethod() + " " + seg[0] + ("object".equals(seg[0]) ? "/" + seg[1] : "");
        switch (key) {
            case "PUT tenant": {
                JsonObject policy = JsonParser.parseString(body(ex)).getAsJsonObject();
                String name = policy.get("bucketName").getAsString();
                buckets.putIfAbsent(name, new ConcurrentHashMap<String, StoredObject>());
                ok(ex, name);
                break;
            }
            case "POST object/upload": {
                Map<String, StoredObject> objects = bucket(seg[2]);
                objects.put(seg[3], new StoredObject(filePart(ex), metadata(ex), null));
                String callback = ex.getRequestHeaders().getFirst("x-cms-callback");
                if (callback != null) {
                    Map<String, String> notice = new LinkedHashMap<>();
                    notice.put("bucket", seg[2]);
                    notice.put("objectId", seg[3]);
                    postCallback(callback, notice);
                }
                ok(ex, seg[3]);
                break;
            }
            case "PUT admin": {
                byte[] data = IOUtils.toByteArray(ex.getRequestBody());
                String tenant = ex.getRequestHeaders().getFirst("x-ycore-user-tenantdid");
                bucket(seg[2]).put(seg[3], new StoredObject(data, metadata(ex), tenant));
                ok(ex, seg[3]);
                break;
            }
            case "GET object/download":
                sendBytes(ex, find(seg.length == 3 ? decrypt(seg[2]) : new String[] {seg[3], seg[4]}).data);
                break;
            case "DELETE object/delete":
                if (bucket(seg[2]).remove(seg[3]) == null) {
                    throw new Failure(NOT_FOUND, "对象不存在");
                }
                ok(ex, seg[3]);
                break;
            case "GET object/image": {
                StoredObject object = find(new String[] {seg[4], seg[5]});
                readPicture(object.data);
                sendBytes(ex, object.data);
                break;
            }
            case "GET object/objectId":
                ok(ex, search(ex, seg[2], false));
                break;
            case "GET index":
                send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(search(ex, seg[1], true)).getBytes(StandardCharsets.UTF_8));
                break;
            case "GET avinfo":
                ok(ex, probe(find(locate(seg, 2)).data));
                break;
            case "POST pfop": {
                String[] location = locate(seg, 2);
                find(location);
                Map<String, String> job = params(body(ex));
                if (job.get("fops") == null || job.get("fops").isEmpty()) {
                    throw new Failure(BAD_INPUT, "fops is empty");
                }
                job.put("bucket", location[0]);
                job.put("objectId", location[1]);
                String persistentId = UUID.randomUUID().toString();
                pfopJobs.put(persistentId, job);
                ok(ex, persistentId);
                break;
            }
            case "GET imageCut":
            case "GET imageThumbnail":
            case "GET imageFormat":
            case "GET imageView":
                imageOperation(ex, seg);
                break;
            case "GET imageInfo": {
                StoredObject object = find(locate(seg, 2));
                Picture picture = readPicture(object.data);
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("width", picture.image.getWidth());
                info.put("height", picture.image.getHeight());
                info.put("format", picture.format);
                info.put("size", object.data.length);
                ok(ex, GSON.toJson(info));
                break;
            }
            case "GET rbu":
            case "POST rbu":
                rbu(ex, seg);
                break;
            default:
                throw new Failure(NOT_FOUND, "no such path");
        }
    }

    /** 分片上传：申请uploadId、上传分片、查询进度、合并、查询合并结果 */
    private void rbu(HttpExchange ex, String[] seg) throws Exception {
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        String action = ex.getRequestMethod() + " " + (seg.length > 3 ? seg[3] : "block");
        if (action.equals("GET uploads")) {
            bucket(seg[1]);
            int blockCount = Integer.parseInt(ex.getRequestHeaders().getFirst("X-Ycore-Blocks"));
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, new Upload(seg[1], seg[2], blockCount));
            ok(ex, Collections.singletonMap("uploadId", uploadId));
            return;
        }
        Upload upload = uploads.get(action.equals("GET merge") ? seg[4] : String.valueOf(query.get("uploadId")));
        if (upload == null || !upload.bucket.equals(seg[1]) || !upload.objectId.equals(seg[2])) {
            throw new Failure(NOT_FOUND, "上传任务不存在");
        }
        StringBuilder blockState = new StringBuilder();
        for (byte[] block : upload.blocks) {
            blockState.append(block == null ? '0' : '1');
        }
        boolean complete = blockState.indexOf("0") < 0;
        switch (action) {
            case "POST block": {
                byte[] block = filePart(ex);
                upload.blocks[Integer.parseInt(query.get("index"))] = block;
                ok(ex, Collections.singletonMap("X-Ycore-Block-MD5", DigestUtils.md5Hex(block)));
                break;
            }
            case "GET profile": {
                Map<String, String> profile = new HashMap<>();
                profile.put("X-Ycore-Blocks-Complete", complete ? "yes" : "no");
                profile.put("BlockState", blockState.toString());
                ok(ex, profile);
                break;
            }
            case "POST merge": {
                Map<String, StoredObject> objects = bucket(seg[1]);
                if (complete) {
                    ByteArrayOutputStream merged = new ByteArrayOutputStream();
                    for (byte[] block : upload.blocks) {
                        merged.write(block);
                    }
                    byte[] data = merged.toByteArray();
                    objects.put(seg[2], new StoredObject(data, metadata(ex), null));
                    upload.etag = DigestUtils.md5Hex(data);
                }
                upload.mergeState = complete ? "SUCCESS" : "FAILED";
                ok(ex, seg[2]);
                break;
            }
            case "GET merge":
                if (upload.etag != null) {
                    ex.getResponseHeaders().set("ETag", upload.etag);
                }
                ok(ex, upload.mergeState);
                break;
            default:
                throw new Failure(NOT_FOUND, "no such path");
        }
    }

    /** 图片裁剪、缩略、转换格式与按尺寸缩放；公有路径 /op/accessKey/bucket/id/参数，私有路径 /op/private/accessKey/token/参数 */
    private void imageOperation(HttpExchange ex, String[] seg) throws Exception {
        Picture picture = readPicture(find(locate(seg, 3)).data);
        BufferedImage image = picture.image;
        String format = picture.format;
        int width = image.getWidth();
        int height = image.getHeight();
        switch (seg[0]) {
            case "imageCut":
                image = image.getSubimage(Integer.parseInt(seg[6]), Integer.parseInt(seg[7]),
                        Integer.parseInt(seg[4]), Integer.parseInt(seg[5]));
                break;
            case "imageThumbnail": {
                int percent = Integer.parseInt(seg[4]);
                image = scale(image, Math.round(width * percent / 100f), Math.round(height * percent / 100f));
                break;
            }
            case "imageFormat":
                format = seg[4].toLowerCase(Locale.ROOT);
                if (!Arrays.asList("png", "jpg", "tif").contains(format)) {
                    throw new Failure(BAD_INPUT, "unsupported format " + seg[4]);
                }
                break;
            default: {
                int mode = Integer.parseInt(seg[4]);
                int size = Integer.parseInt(seg[5]);
                if (mode < 1 || mode > 3) {
                    throw new Failure(BAD_INPUT, "unsupported mode " + mode);
                }
                boolean byWidth = mode == 2 || (mode == 1 && width >= height);
                image = byWidth ? scale(image, size, Math.round((float) height * size / width))
                        : scale(image, Math.round((float) width * size / height), size);
            }
        }
        if (format.startsWith("jp") && image.getColorModel().hasAlpha()) {
            image = redraw(image, image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, format, out)) {
            throw new Failure(BAD_INPUT, "no writer for " + format);
        }
        sendBytes(ex, out.toByteArray());
    }

    private static BufferedImage scale(BufferedImage image, int width, int height) {
        int type = image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        return redraw(image, Math.max(width, 1), Math.max(height, 1), type);
    }

    private static BufferedImage redraw(BufferedImage image, int width, int height, int type) {
        BufferedImage result = new BufferedImage(width, height, type);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return result;
    }

    private static Picture readPicture(byte[] data) throws Failure {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                reader.setInput(in);
                return new Picture(reader.read(0), reader.getFormatName().toLowerCase(Locale.ROOT));
            }
        } catch (IOException e) {
            // 无法解码，按不是图片处理
        }
        throw new Failure(BAD_INPUT, "对象不是图片");
    }

    /** ffprobe读取媒体格式，返回其"format"对象 */
    private static JsonElement probe(byte[] data) throws Exception {
        File file = File.createTempFile("cms-avinfo", ".media");
        try {
            FileUtils.writeByteArrayToFile(file, data);
            Process process = new ProcessBuilder("ffprobe", "-v", "quiet", "-print_format", "json", "-show_format",
                    file.getAbsolutePath()).start();
            String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
            JsonElement format = process.waitFor() == 0 ? JsonParser.parseString(output).getAsJsonObject().get("format") : null;
            if (format == null) {
                throw new Failure(BAD_INPUT, "ffprobe无法读取该对象");
            }
            return format;
        } finally {
            FileUtils.deleteQuietly(file);
        }
    }

    /** 按元数据查询：精确匹配或包含匹配，结果按id排序后分页（页号从0开始） */
    private List<String> search(HttpExchange ex, String bucketName, boolean fuzzy) throws Failure, UnsupportedEncodingException {
        Map<String, String> query = metadata(ex);
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, StoredObject> entry : bucket(bucketName).entrySet()) {
            boolean matches = true;
            for (Map.Entry<String, String> condition : query.entrySet()) {
                String value = entry.getValue().metadata.get(condition.getKey());
                matches &= value != null && (fuzzy ? value.contains(condition.getValue()) : value.equals(condition.getValue()));
            }
            if (matches) {
                ids.add(entry.getKey());
            }
        }
        Collections.sort(ids);
        int pageNum = Integer.parseInt(ex.getRequestHeaders().getFirst("x-ycore-index-page-num"));
        int pageSize = Integer.parseInt(ex.getRequestHeaders().getFirst("x-ycore-index-page-size"));
        int from = Math.min(pageNum * pageSize, ids.size());
        return new ArrayList<>(ids.subList(from, Math.min(from + pageSize, ids.size())));
    }

    /** 请求头中的用户元数据：去掉前缀，键小写，标记为已编码时URL解码取值 */
    private static Map<String, String> metadata(HttpExchange ex) throws UnsupportedEncodingException {
        Map<String, String> metadata = new HashMap<>();
        for (Map.Entry<String, List<String>> header : ex.getRequestHeaders().entrySet()) {
            String name = header.getKey().toLowerCase(Locale.ROOT);
            if (name.startsWith(META_PREFIX)) {
                metadata.put(name.substring(META_PREFIX.length()), header.getValue().get(0));
            }
        }
        if ("yes".equals(metadata.remove(META_ENCODED))) {
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                entry.setValue(URLDecoder.decode(entry.getValue(), "UTF-8"));
            }
        }
        return metadata;
    }

    /** 私有路径的token：secretKey下AES加密的"毫秒/bucket/objectId"，返回{bucket, objectId} */
    private String[] decrypt(String token) throws Failure {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DigestUtils.md5(secretKey), "AES"));
            String[] parts = new String(cipher.doFinal(Hex.decodeHex(token)), StandardCharsets.UTF_8).split("/", 3);
            if (parts.length == 3) {
                return new String[] {parts[1], parts[2]};
            }
        } catch (Exception e) {
            // 不是本密钥加密的token
        }
        throw new Failure(BAD_INPUT, "invalid private token");
    }

    /** seg[at]为对象id（公有路径，前一段是bucket）或私有token（seg[1]为private） */
    private String[] locate(String[] seg, int at) throws Failure {
        return "private".equals(seg[1]) ? decrypt(seg[at]) : new String[] {seg[at - 1], seg[at]};
    }

    private Map<String, StoredObject> bucket(String name) throws Failure {
        Map<String, StoredObject> objects = buckets.get(name);
        if (objects == null) {
            throw new Failure(NOT_FOUND, "bucket不存在");
        }
        return objects;
    }

    private StoredObject find(String[] location) throws Failure {
        StoredObject object = bucket(location[0]).get(location[1]);
        if (object == null) {
            throw new Failure(NOT_FOUND, "对象不存在");
        }
        return object;
    }

    /** multipart请求体中名为file的部分 */
    private static byte[] filePart(HttpExchange ex) throws IOException, Failure {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at >= 0) {
            byte[] boundary = type.substring(at + 9).split(";")[0].replace("\"", "").getBytes(StandardCharsets.ISO_8859_1);
            MultipartStream parts = new MultipartStream(ex.getRequestBody(), boundary, 8192, null);
            for (boolean more = parts.skipPreamble(); more; more = parts.readBoundary()) {
                String headers = parts.readHeaders();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                parts.readBodyData(data);
                if (headers.contains("name=\"file\"")) {
                    return data.toByteArray();
                }
            }
        }
        throw new Failure(BAD_INPUT, "multipart part file missing");
    }

    private static Map<String, String> params(String encoded) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static String body(HttpExchange ex) throws IOException {
        return IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
    }

    /** 上传完成后回调，回调失败不影响上传结果 */
    private static void postCallback(String url, Map<String, String> notice) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(GSON.toJson(notice).getBytes(StandardCharsets.UTF_8));
            }
            conn.getResponseCode();
            conn.disconnect();
        } catch (IOException | RuntimeException e) {
            // ignored: the object is stored whatever the callback answers
        }
    }

    private static void ok(HttpExchange ex, Object content) throws IOException {
        json(ex, CmsCodeMessage.SUCCESS.getCode(), CmsCodeMessage.SUCCESS.getMessage(), content);
    }

    private static void json(HttpExchange ex, int code, String message, Object content) throws IOException {
        RestResponse<Object> response = new RestResponse<>();
        response.setCode(code);
        response.setMessage(message);
        response.setContent(content);
        send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(response).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, byte[] data) throws IOException {
        send(ex, 200, "application/octet-stream", data);
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        // 长度0在com.sun.net.httpserver中表示分块传输，没有内容时传-1
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
