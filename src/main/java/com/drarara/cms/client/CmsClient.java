/*
 * Wraps a content-management service behind one client. The constructors build a request executor
 * from a passport. Most public methods then build a path from CmsPath's format strings and a
 * header map, send them as a ServiceRequest through that executor, and let a response handler turn
 * the reply into the return value. User metadata is encoded and prefixed by UserMetadataUtil
 * before fixed headers are added to the same map. Operations on private objects put an AES token
 * in the path in place of bucket and id; the token is built from the current time, bucket and id
 * under the passport's secret key. Large uploads go through an RBUClient that exists only after
 * initRBU is called, and the generate* methods only build paths and send nothing.
 */
package com.drarara.cms.client;

import static com.drarara.cms.client.CmsPath.*;

import com.google.gson.Gson;
import com.drarara.cms.client.common.CmsRequestExecutor;
import com.drarara.cms.client.common.util.EncryptUtil;
import com.drarara.cms.client.common.util.UserMetadataUtil;
import com.drarara.cms.client.exception.CmsClientException;
import com.drarara.cms.client.exception.CmsServiceException;
import com.drarara.cms.client.model.CmsSyncPolicy;
import com.drarara.cms.client.model.FFmpegFormat;
import com.drarara.cms.client.model.ImgFormat;
import com.drarara.cms.client.model.PutObjectResult;
import com.drarara.cms.client.rbu.RBUClient;
import com.drarara.cms.client.rbu.RBUObject;
import com.drarara.cms.client.rbu.RBUResponse;
import com.drarara.cms.client.s3.CmsClientSystemException;
import com.drarara.cms.client.security.TokenUtil;
import com.drarara.cms.client.service.request.ServiceRequest;
import com.drarara.cms.client.service.response.AvInfoHandler;
import com.drarara.cms.client.service.response.CmsObjectHandler;
import com.drarara.cms.client.service.response.IndexQueryResponseHandler;
import com.drarara.cms.client.service.response.RestListResponseHandler;
import com.drarara.cms.client.service.response.RestResponseHandler;
import com.drarara.cms.store.CmsObject;
import com.drarara.common.enums.CmsCodeMessage;
import com.drarara.common.exception.CMSException;
import org.apache.http.entity.ContentType;
import com.drarara.common.httpclient.factory.HttpMethod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 内容管理服务客户端.
 * 
 */
public class CmsClient {

    /**
     * Default block size for the RBU overloads that take none: 512 * 1024 = 524,288 bytes.
     */
    private static final long RBU_SPLIT_BYTES = 512 * 1024;

    /**
     * Set by both constructors and used by every request except RBU uploads and token generation;
     * checkExecutorNotNull guards most uses.
     */
    private CmsRequestExecutor executor;

    /**
     * Stays null until initRBU runs; every RBU upload overload ends in the seven-argument
     * putObjectViaRBU, which throws while it is null.
     */
    private RBUClient rbuClient;

    /**
     * Source of the endpoint, access key and secret key; its access key is written into the public
     * download and image paths.
     */
    private CmsPassport passport;

    /**
     * Copied from the passport at construction and used as the AES key for every private-object
     * token.
     */
    private String secretKey;

    /**
    * 初始化客户端最简构造
    * @param serviceURL cms服务地址，如socket连接就写ip:port
    * @param accKey 应用key
    * @param secretKey 应用密钥
    * @throws CmsClientException
    */
    public CmsClient(String serviceURL, String accKey, String secretKey) {
        try {
            // The key kept for private tokens is read back from the passport on the next line, not
            // taken from the secretKey argument directly.
            this.passport = new CmsPassport(serviceURL, accKey,secretKey);
            this.secretKey = passport.getSecretKey();
            // Both constructors create the executor with the same two numbers, 3600 * 1000 =
            // 3,600,000 and 50.
            executor = CmsRequestExecutor.getExecutor(passport, 3600 * 1000, 50);
        } catch (CmsClientSystemException e) {
            // The checked CmsClientSystemException becomes the unchecked CmsClientException, so
            // neither constructor declares a checked exception.
            throw new CmsClientException("init cms executor failed", e);
        }
    }

    /**
    * 初始化客户端，使用此构造请按照文档中方法配置环境
    * @param passport
    * @throws CmsClientException
    */
    public CmsClient(CmsPassport passport) {
        try {
            this.passport = passport;
            // A null passport fails here with a NullPointerException, before any executor is
            // built.
            this.secretKey = passport.getSecretKey();
            executor = CmsRequestExecutor.getExecutor(passport, 3600 * 1000, 50);
        } catch (CmsClientSystemException e) {
            throw new CmsClientException("init cms executor failed", e);
        }
    }

    /**
     * 客户端生成Token
     * 
     * @return
     * @throws CMSException
     */
    public String genToken() throws CMSException {
        try {
            // The token is derived from the passport's endpoint, access key and secret key; an
            // IOException from TokenUtil is rethrown as CMSException with CLIENT_IO_ERROR.
            return TokenUtil
                    .genToken(passport.getEndPoint(), passport.getAccessKey(), passport.getSecretKey());
        } catch (IOException e) {
            throw new CMSException(CmsCodeMessage.CLIENT_IO_ERROR, e);
        }
    }

    /**
     * 初始化RBU客户端，注意务必确保应用和服务端已经做了加密策略同步,需要认真阅读文档。
     */
    public void initRBU() {
        // Each call builds a fresh RBUClient and replaces any earlier one; the first argument
        // matches the executor's 3,600,000 but 200 is passed in place of 50.
        rbuClient = new RBUClient(3600 * 1000, 200);
        rbuClient.setCmsPassport(passport);
        // The speed limit sits on the shared FlowControllers.RBU_UPLOAD, so a new client starts unthrottled.
        rbuClient.setSpeedLimit(0);
    }

    /**
     * 初始化RBU客户端，注意务必确保应用和服务端已经做了加密策略同步,需要认真阅读文档。
     * @param speedLimitKbs 上传采用限速模式，此处涉及单位 kbs ，如无需限速可以传null
     */
    public void initRBU(Integer speedLimitKbs) {
        initRBU();
        // null, zero or a negative value leaves the new client without a speed limit. initRBU()
        // clears the shared limit first, so a limit from an earlier call is dropped.
        if (speedLimitKbs != null && speedLimitKbs > 0) {
            rbuClient.setSpeedLimit(speedLimitKbs);
        }
    }

    /**
     * 通过CmsObject对象，零缓存上传至CMS平台,具体推荐此方法实现取决于使用场景，优点可以记录上传速度，大对象上传效果明显。
     * @param object CMS对象
     * @param blockBytes 分片上传块大小
     * @return 上传结果
     */
    public PutObjectResult putObjectViaRBU(CmsObject object, long blockBytes) {
        // Adapts a CmsObject to ObjectMetadata: its metadata map becomes the user metadata and its
        // length the content length, which the upload requires to be set.
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setUserMetadata(object.getMetadata());
        metadata.setContentLength(object.getContentLength());
        // Encryption is chosen by whether the object carries an encode key (non-null gives true),
        // and coding is always 0 on this path.
        return putObjectViaRBU(object.getBucket(), object.getId(), object.getContent(), metadata,
                blockBytes, object.getEncodeKey() != null, 0);
    }

    /**
     * 通过零缓存上传至CMS平台
     * @param bucketName bucket临时名字
     * @param objectKey object名
     * @param input 内容流
     * @param metadata object描述信息
     * @param blockBytes 分片上传块大小
     * @param isEncrypt 是否加密
     * @return 上传结果
     */
    public PutObjectResult putObjectViaRBU(String bucketName, String objectKey, InputStream input,
            ObjectMetadata metadata, long blockBytes, boolean isEncrypt) {
        // Same upload with coding fixed at 0.
        return putObjectViaRBU(bucketName, objectKey, input, metadata, blockBytes, isEncrypt, 0);
    }

    /**
     * 通过零缓存上传至CMS平台,具体推荐此方法实现取决于使用场景，优点可以记录上传速度，大对象上传效果明显
     * @param bucketName bucket临时名字
     * @param objectKey object名
     * @param input 内容流
     * @param metadata object描述信息
     * @param blockBytes 分片上传块大小
     * @param isEncrypt 是否加密
     * @param coding 编码方式
     * @return 上传结果
     */
    public PutObjectResult putObjectViaRBU(String bucketName, String objectKey, InputStream input,
            ObjectMetadata metadata, long blockBytes, boolean isEncrypt, int coding) {
        // Precondition: initRBU must have been called on this client first.
        if (rbuClient == null) {
            throw new CmsClientException("call initRBU(String) method to init at first please.");
        }
        // The length is handed to RBUObject, so it must be known before sending starts; -1, the
        // unset value, is rejected before any metadata is touched.
        if (metadata.getContentLength() == -1) {
            throw new CmsClientException("ContentLength must be setted in ObjectMetadata.");
        }
        // Encodes the user metadata on the metadata object, then adds the service prefix to the
        // resulting map before it is attached to the RBU object.
        Map<String, String> userMeta = prepareRBUMetadata(bucketName, metadata);
        userMeta = UserMetadataUtil.addMetaPrefix(userMeta);
        RBUObject rbuObject = new RBUObject(bucketName, objectKey, input, metadata.getContentLength(),
                blockBytes, isEncrypt);
        // Passed through unchanged; every overload without a coding argument sends 0.
        rbuObject.setCoding(coding);
        rbuObject.setMetadata(userMeta);
        try {
            // The whole stream is sent by the RBU client in blocks of blockBytes; this thread
            // waits for its response.
            RBUResponse resp = rbuClient.upload(rbuObject);
            // Any status other than 200 is treated as failure, including other 2xx codes.
            if (resp.getHttpCode() != 200) {
                CmsServiceException serviceException = new CmsServiceException("put object via RBU failed.");
                serviceException.setStatusCode(resp.getHttpCode());
                throw serviceException;
            }
            PutObjectResult result = new PutObjectResult();
            // The ETag header is the only value copied into the result; it is null if the response
            // has none.
            String etag = resp.getHeader("ETag");
            result.setETag(etag);
            return result;
        } catch (Exception e) {
            throw new CmsClientException(e.getMessage(), e);
        }
    }

    /**
     * 直接通过CmsObject上传文件，传输过程中零缓存，默认分片大小512K
     * @param object 存储对象
     * @return 上传结果
     */
    public PutObjectResult putObjectViaRBU(CmsObject object) {
        // Uses the default block size of 524,288 bytes.
        return putObjectViaRBU(object, RBU_SPLIT_BYTES);
    }

    /**
     * 直接通过流上传文件，传输过程中零缓存
     * @param bucketName bucket名字
     * @param objectKey object对象信息
     * @param input 对象流
     * @param metadata 对象元数据信息
     * @param blockBytes 块大小
     * @return 上传结果
     */
    public PutObjectResult putObjectViaRBU(String bucketName, String objectKey,
            InputStream input, ObjectMetadata metadata, long blockBytes) {
        // Uploads without encryption and with coding 0.
        return putObjectViaRBU(bucketName, objectKey, input, metadata, blockBytes, false, 0);
    }

    /**
     * 直接通过流上传文件，传输过程中零缓存,默认分片大小512K
     * @param bucketName bucket名字
     * @param objectKey object对象信息
     * @param input 对象流
     * @param metadata 对象元数据信息
     * @return 上传结果
     */
    public PutObjectResult putObjectViaRBU(String bucketName, String objectKey,
            InputStream input, ObjectMetadata metadata) {
         // Default 524,288-byte blocks, no encryption, coding 0.
         return putObjectViaRBU(bucketName, objectKey, input, metadata, RBU_SPLIT_BYTES);
    }

    /**
     * 将objectmetadata对象中userMeta部分取出转成map
     * @param bucketName
     * @param metadata
     * @return
     */
    private Map<String, String> prepareRBUMetadata(String bucketName,
            ObjectMetadata metadata) {
        // The user-metadata map is read only after encodeUserMetadata has run on the metadata
        // object, so it is the encoded map that gets prefixed.
        UserMetadataUtil.encodeUserMetadata(metadata);
        Map<String, String> userMeta = metadata.getUserMetadata();
        // A missing map is replaced by an empty one and stored back, so the metadata object and
        // the returned map are the same instance.
        if (userMeta == null) {
            userMeta = new HashMap<String, String>();
            metadata.setUserMetadata(userMeta);
        }
        return userMeta;
    }

    /**
     * 根据inMeta元数据模糊查询满足条件的id，分页查询
     * @param bucketName 存储空间
     * @param inMeta 输入的元数据
     * @param pageNumber 分页号
     * @param pageSize 分页大小
     * @return 返回object id
     * @throws CMSException
     */
    public List<String> fuzzyQueryObjectsPaged(String bucketName, Map<String, String> inMeta,
        int pageNumber, int pageSize) throws CMSException {
        // For bucket "docs" the path is "/index/docs/_fuzzy_search".
        String path = String.format("/index/%s/_fuzzy_search", bucketName);
        return queryObjects(inMeta, pageNumber, pageSize, path);
    }

    private List<String> queryObjects(Map<String, String> inMeta, int pageNumber, int pageSize,
            String path) throws CMSException {
        // Fails fast with CmsClientException when no executor exists.
        checkExecutorNotNull();
        // 编码用户元数据
        inMeta = UserMetadataUtil.encodeUserMetadata(inMeta);

        // Paging headers are added after prefixing so they keep their own names. For page 2 of
        // size 20, the two headers carry "2" and "20".
        inMeta = UserMetadataUtil.addMetaPrefix(inMeta);
        inMeta.put("x-ycore-index-page-num", String.valueOf(pageNumber));
        inMeta.put("x-ycore-index-page-size", String.valueOf(pageSize));
        // The query travels only in headers; a GET carries no body.
        ServiceRequest request = new ServiceRequest(HttpMethod.GET.name(), path,
                inMeta);
        // IndexQueryResponseHandler turns the reply into the list of matching object ids.
        return executor.execRequest(request, new IndexQueryResponseHandler());
    }

    /**
     * 简单上传带自定义元数据和加密key  Object 文件,具体使用请认真参考官方文档
     * @param bucketName 存储空间
     * @param objectKey 文件key
     * @param isEncrypt 是否加密
     * @param input 文件流
     * @param metadata 文件元数据
     * @param callbackUrl 回调URL
     * @return
     * @throws CMSException
     */
    public boolean simpleUpload(String bucketName, String objectKey,
            boolean isEncrypt, InputStream input, Map<String, String> metadata, String callbackUrl) throws CMSException {

        // For bucket "docs" and key "a1" the path is "/object/upload/docs/a1".
        String path = String.format(SIMPLE_OBJECT_UPLOAD_PATH, bucketName, objectKey);
        checkExecutorNotNull();
        // 编码用户元数据
        metadata = UserMetadataUtil.encodeUserMetadata(metadata);

        // Only user metadata gets the prefix; Content-Type and the callback header are added
        // afterwards under their own names.
        Map<String, String> headers = UserMetadataUtil.addMetaPrefix(metadata);

        headers.put("Content-Type", ContentType.MULTIPART_FORM_DATA.getMimeType());

        // A null, empty or whitespace-only callback URL sends no callback header.
        if (StringUtils.isNotBlank(callbackUrl))
            headers.put("x-cms-callback", callbackUrl);

        ServiceRequest request = new ServiceRequest(HttpMethod.POST.name(), path, headers);
        // The caller's stream becomes the request body and is not closed here.
        request.setInputStream(input);

        Map<String, String> parameters = new HashMap<>();
        // Sent as a request parameter, "true" or "false", not as a header.
        parameters.put("isEncrypt", String.valueOf(isEncrypt));
        request.setParameters(parameters);

        executor.execRequest(request, new RestResponseHandler());
        // The handler's result is discarded; true means only that execRequest returned without
        // throwing.
        return true;
    }

    /**
     * 简单上传带自定义元数据的Object文件
     * @param bucketName
     * @param objectKey
     * @param input
     * @param metadata
     * @return
     * @throws CMSException
     */
    public boolean simpleUpload(String bucketName, String objectKey, InputStream input,
            Map<String, String> metadata) throws CMSException {
        // Uploads without encryption and without a callback.
        return simpleUpload(bucketName, objectKey, false, input, metadata, null);
    }

    /**
     * Shared guard for the request methods: they stop with CmsClientException if no executor was
     * built.
     */
    private void checkExecutorNotNull() {
        if (executor == null) {
            throw new CmsClientException("call initQuery() method to init at first please.");
        }
    }

    /**
     * 简单下载Object文件
     * @param bucket
     * @param objectId
     * @return
     * @throws CMSException 
     */
    public com.drarara.cms.client.model.CmsObject simpleDownload(String bucket, String objectId, boolean isPrivate) throws CMSException {
        String path;
        if (isPrivate) {
            // The plaintext is "<current millis>/<bucket>/<objectId>", for example
            // "<millis>/docs/a1", so the token and the path differ on every call.
            String opt = EncryptUtil.encryptAES(System.currentTimeMillis() + "/" + bucket + "/" + objectId, this.secretKey);
            path = privateDownloadUrl(SIMPLE_OBJECT_PRIVATE_DOWNLOAD_PATH, opt);
        } else {
            // For bucket "docs" and id "a1" the path is "/object/download/<accessKey>/docs/a1".
            path = generateDownloadUrl(bucket, objectId, SIMPLE_OBJECT_DOWNLOAD_PATH);
        }
        checkExecutorNotNull();
        // No extra headers; the GET carries only the path.
        ServiceRequest request = new ServiceRequest(HttpMethod.GET.name(), path, null);
        // CmsObjectHandler turns the reply into the returned object.
        return executor.execRequest(request, new CmsObjectHandler());
    }

    public String generateDownloadUrl(String bucket, String objectId, String simpleObjectDownloadPath) {
        // The format must have three %s slots, filled in order with access key, bucket and object
        // id.
        return String.format(simpleObjectDownloadPath, this.passport.getAccessKey(), bucket, objectId);
    }

    public String privateDownloadUrl(String simpleObjectDownloadPath, String opt) {
        // The format must have one %s slot, filled with the encrypted token.
        return String.format(simpleObjectDownloadPath, opt);
    }

    /**
     * 简单删除Object文件（选择性删除）
     * @param bucket
     * @param objectId
     * @return
     * @throws CMSException
     */
    public boolean simpleDelete(String bucket, String objectId) throws CMSException {
        // For bucket "docs" and id "a1" the path is "/object/delete/docs/a1".
        String path = String.format(SIMPLE_OBJECT_DELETE_PATH, bucket, objectId);
        checkExecutorNotNull();
        ServiceRequest request = new ServiceRequest(HttpMethod.DELETE.name(), path, null);
        executor.execRequest(request, new RestResponseHandler());
        // True means only that execRequest returned without throwing.
        return true;
    }

    /**
     * 简单获取图片Object文件
     * @param bucket
     * @param objectId
     * @return
     * @throws CMSException
     */
    public com.drarara.cms.client.model.CmsObject showPic(String bucket, String objectId) throws CMSException {
        String path = generatePicUrl(bucket, objectId);
        checkExecutorNotNull();
        ServiceRequest request = new ServiceRequest(HttpMethod.GET.name(), path, null);
        return executor.execRequest(request, new CmsObjectHandler());
    }

    public String generatePicUrl(String bucket, String objectId) {
        // Public image path with three slots: access key, bucket, object id.
        return String.format(SIMPLE_OBJECT_SHOW_PIC_BY_ACCKEY_PATH, this.passport.getAccessKey(), bucket, objectId);
    }

    /**
     * 根据自定义元数据查询对应的objectID集合
     * @param bucket
     * @param searchMeta
     * @return
     * @throws CMSException
     */
    public List<String> searchIdByMeta(String bucket, Map<String, String> searchMeta) throws CMSException {
        // For bucket "docs" the path is "/object/objectId/docs/_search".
        String path = String.format(SIMPLE_OBJECT_SEARCH, bucket);
        checkExecutorNotNull();

        // 编码用户元数据
        searchMeta = UserMetadataUtil.encodeUserMetadata(searchMeta);
        searchMeta = UserMetadataUtil.addMetaPrefix(searchMeta);
        // Paging is fixed to page "0" with size "10", unlike fuzzyQueryObjectsPaged, where the
        // caller chooses both.
        searchMeta.put("x-ycore-index-page-size", "10");
        searchMeta.put("x-ycore-index-page-num", "0");

        ServiceRequest request = new ServiceRequest(HttpMethod.GET.name(), path, searchMeta);
        // RestListResponseHandler turns the reply into the list of ids.
        return executor.execRequest(request, new RestListResponseHandler());
    }

    /**
     * 获取视频文件的媒体信息
     * @param bucket
     * @param objectId
     * @return
     * @throws CMSException
     */
    public FFmpegFormat getVideoInfo(String bucket, String objectId, boolean isPrivate) throws CMSException {
        String path;
        if (isPrivate) {
            String opt = EncryptUtil.encryptAES(System.currentTimeMillis() + "/" + bucket + "/" + objectId, this.secretKey);
            // The private path carries only the token, built the same way as in simpleDownload.
            path = String.format(MEDIA_AV_INFO_PRIVATE, opt);
        } else {
            // The public media-info path holds bucket and object id but no access key, unlike the
            // image paths.
            path = String.format(MEDIA_AV_INFO, bucket, objectId);
        }
        checkExecutorNotNull();
        ServiceRequest request = new ServiceRequest(HttpMethod.GET.name(), path, null);
        // AvInfoHandler turns the reply into an FFmpegFormat.
        return executor.execRequest(request, new AvInfoHandler());
    }

    /**
     * 对媒体对象执行fops
     * @param bucket
     * @param objectId
     * @param fops
     * @param notifyURL
     * @return
     * @throws CMSException
     */
    public String mediaPfop(String bucket, String objectId, String fops, String notifyURL, boolean isPrivate) throws CMSException {
        String path;
        if (isPrivate) {
            String opt = EncryptUtil.encryptAES(System.currentTimeMillis() + "/" + bucket + "/" + objectId, this.secretKey);
            path = String.format(MEDIA_PFOP_PRIVATE, opt);
        } else {
            path = String.format(MEDIA_PFOP, bucket, objectId);
        }
        checkExecutorNotNull();
        Map<String, String> userMeta = new HashMap<>();
        // The operations go as form-encoded parameters fops and notifyURL, not as user metadata.
        userMeta.put("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());
        ServiceRequest request = new ServiceRequest(HttpMethod.POST.name(), path, userMeta);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("fops", fops);
        parameters.put("notifyURL", notifyURL);
        request.setParameters(parameters);
        // Returns the text produced by RestResponseHandler.
        return executor.execRequest(request, new RestResponseHandler());
    }

    /**
     * 获取裁剪的图片
     * @param bucket
     * @param objectId
     * @param width
     * @param height
     * @param pointX
     * @param pointY
     * @param isPrivate
     * @return
     * @throws CMSException
     */
    public com.drarara.cms.client.model.CmsObject imageCut(String bucket, String objectId, int width, int height, int pointX, int pointY, boolean isPrivate) throws CMSException {
        String path;
        if (isPrivate) {
            String opt = EncryptUtil.encryptAES(System.currentTimeMillis() + "/" + bucket + "/" + objectId, this.secretKey);
            // The private cut path puts the access key and the token in place of bucket and id.
            path = generatePrivateCutImageUrl(opt, width, height, pointX, pointY);
        } else {
            path = generateCutImageUrl(bucket, objectId, width, height, pointX, pointY);
        }
        checkExecutorNotNull();
        ServiceRequest request = new ServiceRequest(HttpMethod.GET.name(), path, null);
        return executor.execRequest(request, new CmsObjectHandler());
    }

    public String generateCutImageUrl(String bucket, String objectId, int width, int height,
                                      int pointX, int pointY) {
        // Seven slots in order: access key, bucket, id, width, height, x, y. Width 200, height
        // 100, x 10 and y 20 on docs/a1 give "/imageCut/<accessKey>/docs/a1/200/100/10/20".
        return String.format(IMAGE_CUT, this.passport.getAccessKey(), bucket, objectId,
                String.valueOf(width), String.valueOf(height), String.valueOf(pointX), String.valueOf(pointY));
    }

    public String generatePrivateCutImageUrl(String opt, int width, int height,
                                      int pointX, int pointY) {
        // Six slots: access key, token, width, height, x, y.
        return String.format(IMAGE_CUT_PRIVATE, this.passport.getAccessKey(), opt,
                String.valueOf(width), String.valueOf(height), String.valueOf(pointX), String.valueOf(pointY));
    }

    /**
     * 获取缩略图
     * @param bucket
     * @param objectId
     * @param format
     * @param isPrivate
     * @return
     * @throws CMSException
     */
    public com.drarara.cms.client.model.CmsObject imageThumbnail(String bucket, String objectId, String format, boolean isPrivate) throws CMSException {
        String path;
        if (isPrivate) {
            String opt = EncryptUtil.encryptAES(System.currentTimeMillis() + "/" + bucket + "/" + objectId, this.secretKey);
            // The thumbnail format string is passed through unchanged as the last path segment.
            path = generatePrivateThumbnailUrl(opt, format);
        } else {
            path = generateThumbnailUrl(bucket, objectId, format);
        }
        checkExecutorNotNull();
        ServiceRequest request = new ServiceRequest(HttpMethod.GET.name(), path, null);
        return executor.execRequest(request, new CmsObjectHandler());
    }

    public String generateThumbnailUrl(String bucket, String objectId, String format) {
        // Four slots: access key, bucket, id, format.
        return String.format(IMAGE_THUMBNAIL, this.passport.getAccessKey(), bucket, objectId, format);
    }

    public String generatePrivateThumbnailUrl(String opt, String format) {
        // Three slots: access key, token, format.
        return String.format(IMAGE_THUMBNAIL_PRIVATE, this.passport.getAccessKey(), opt, format);
    }

    /**
     * 获取格式化格式后的图片
     * @param bucket
     * @param objectId
     * @param format
     * @param isPrivate
     * @return
     * @throws CMSException
     */
    public com.drarara.cms.client.model.CmsObject imageFormat(String bucket, String objectId, ImgFormat format, boolean isPrivate) throws CMSException {
        String path;
        if (isPrivate) {
            String opt = EncryptUtil.encryptAES(System.currentTimeMillis() + "/" + bucket + "/" + objectId, this.secretKey);
            // The enum constant's name() becomes the format path segment.
            path = generatePrivateFormatImageUrl(opt, format.name());
        } else {
            path = generateFormatImageUrl(bucket, objectId, format.name());
        }
        checkExecutorNotNull();
        ServiceRequest request = new ServiceRequest(HttpMethod.GET.name(), path, null);
        return executor.execRequest(request, new CmsObjectHandler());
    }

    public String generateFormatImageUrl(String bucket, String objectId, String format) {
        return String.format(IMAGE_FORMAT, this.passport.getAccessKey(), bucket, objectId, format);
    }

    public String generatePrivateFormatImageUrl(String opt, String format) {
        return String.format(IMAGE_FORMAT_PRIVATE, this.passport.getAccessKey(), opt, format);
    }

    /**
     * 图片瘦身
     * @param bucket
     * @param objectId
     * @param opt
     * @param isPrivate
     * @return
     * @throws CMSException
     */
    public com.drarara.cms.client.model.CmsObject imageView(String bucket, String objectId, String opt, boolean isPrivate) throws CMSException {
        String path;
        if (isPrivate) {
            // opts holds the token; opt is the caller's operation string and goes last in the
            // path.
            String opts = EncryptUtil.encryptAES(System.currentTimeMillis() + "/" + bucket + "/" + objectId, this.secretKey);
            path = generatePrivateImageViewUrl(opts, opt);
        } else {
            path = generateImageViewUrl(bucket, objectId, opt);
        }
        checkExecutorNotNull();
        ServiceRequest request = new ServiceRequest(HttpMethod.GET.name(), path, null);
        return executor.execRequest(request, new CmsObjectHandler());
    }

    public String generateImageViewUrl(String bucket, String objectId, String opt) {
        // Four slots: access key, bucket, id, operation string.
        return String.format(IMAGE_VIEW, this.passport.getAccessKey(), bucket, objectId, opt);
    }

    public String generatePrivateImageViewUrl(String opts, String opt) {
        // Three slots: access key, token, operation string.
        return String.format(IMAGE_VIEW_PRIVATE, this.passport.getAccessKey(), opts, opt);
    }

    public String generateWaterMarkViewUrl(String bucket, String objectId, String opt) {
        // Only builds the watermark path; no request is sent.
        return String.format(IMAGE_WATERMARK_VIEW, this.passport.getAccessKey(), bucket, objectId, opt);
    }

    public String generateRotateViewUrl(String bucket, String objectId, String opt) {
        // Only builds the rotate path with the caller's operation string; no request is sent.
        return String.format(ROTATE, this.passport.getAccessKey(), bucket, objectId, opt);
    }

    public String generateViewUrl(String bucket, String objectId, String opt) {
        // Only builds the imageView2 path; no request is sent.
        return String.format(IMAGE_VIEW2, this.passport.getAccessKey(), bucket, objectId, opt);
    }

    /**
     * 获取图片的基本信息
     * @param bucket
     * @param objectId
     * @return
     * @throws CMSException
     */
    public String imageInfo(String bucket, String objectId, boolean isPrivate) throws CMSException {
        String path;
        if (isPrivate) {
            String opt = EncryptUtil.encryptAES(System.currentTimeMillis() + "/" + bucket + "/" + objectId, this.secretKey);
            path = String.format(IMAGE_INFO_PRIVATE, opt);
        } else {
            // The public image-info path holds bucket and id but no access key.
            path = String.format(IMAGE_INFO, bucket, objectId);
        }
        checkExecutorNotNull();
        ServiceRequest request = new ServiceRequest(HttpMethod.GET.name(), path, null);
        // Returns the text produced by RestResponseHandler.
        return executor.execRequest(request, new RestResponseHandler());
    }

    /**
     * 创建bucket空间，同时需要指定是否需要token
     *
     * @param bucketName
     * @param auth
     * @return
     */
    public boolean creatBucket(String bucketName, String tenantId,  boolean auth, boolean md5Check) throws CMSException {
        // The bucket name, tenant and both flags travel in the JSON body; the path is fixed.
        CmsSyncPolicy cmsSyncPolicy = new CmsSyncPolicy();
        cmsSyncPolicy.setBucketName(bucketName);
        cmsSyncPolicy.setMd5Check(md5Check);
        cmsSyncPolicy.setAuth(auth);
        cmsSyncPolicy.setTenantID(tenantId);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
        ServiceRequest request = new ServiceRequest(HttpMethod.PUT.name(), CREAT_BUCKET, headers);
        // The policy is sent as a UTF-8 JSON body, as the server reads it.
        InputStream ins = new ByteArrayInputStream(new Gson().toJson(cmsSyncPolicy).getBytes(StandardCharsets.UTF_8));
        request.setInputStream(ins);
        // True means only that execRequest returned without throwing; the response text is not
        // used.
        executor.execRequest(request, new RestResponseHandler());
        return true;
    }

    /**
     * admin 上传audio/image/video/doc Object 文件
     */
    public String putObjectByAdmin(CmsObject cmsObject) throws CMSException {

        // For bucket "docs" and id "a1" the path is "/admin/object/docs/a1".
        String path = String.format(ADMIN_OBJECT_UPLOAD_PATH, cmsObject.getBucket(), cmsObject.getId());
        checkExecutorNotNull();
        // 编码用户元数据
        Map<String, String> userMeta = cmsObject.getMetadata();
        // User metadata is encoded and prefixed before the fixed headers below are added, so those
        // keep their own names.
        userMeta = UserMetadataUtil.encodeUserMetadata(userMeta);
        userMeta = UserMetadataUtil.addMetaPrefix(userMeta);
        userMeta.put("Content-Type", ContentType.APPLICATION_OCTET_STREAM.getMimeType());
        // Content-Length is the object's declared length as decimal text, so it must match the
        // stream sent as the body.
        userMeta.put("Content-Length", cmsObject.getContentLength() + "");
        // The tenant is sent as a header, not in the path.
        userMeta.put("x-ycore-user-tenantdid", cmsObject.getTenant());
        ServiceRequest request = new ServiceRequest(HttpMethod.PUT.name(), path, userMeta);
        request.setInputStream(cmsObject.getContent());
        // Returns the text produced by RestResponseHandler.
        return executor.execRequest(request, new RestResponseHandler());
    }

    /**
     * 获取待签名字符串的MD5值
     * @param map
     * @return
     */
    public static String getEncodeKey(Map<String, String> map) {
        // The TreeMap sorts keys in natural String order. {b=2, a=1} is joined as "a=1&b=2&",
        // trimmed to "a=1&b=2", then hashed.
        TreeMap<String, String> treeMap = new TreeMap<>(map);
        //将map排序按照ASCII码 加key=value&拼接
        String result = "";
        for (Map.Entry<String, String> entry : treeMap.entrySet()) {
            result += entry.getKey() + "=" + entry.getValue() + "&";
        }
        // The map must hold at least one entry; with none, result is empty and substring(0, -1)
        // throws StringIndexOutOfBoundsException.
        result = result.substring(0, result.length() - 1);    //去掉最后一个字符"&"
        // The MD5 of the joined string is the return value.
        result = EncryptUtil.encryptMD5(result);
        return result;
    }

    /**
     * 从classpath读取UTF-8编码的properties配置文件
     */
    public static Properties loadClasspathProperties(String fileName) {
        Properties properties = new Properties();
        // The file name is resolved from the classpath root by the class loader.
        InputStream ins = CmsClient.class.getClassLoader().getResourceAsStream(fileName);

        try {
            // Reads through a UTF-8 reader so non-Latin characters survive; Properties.load on a
            // raw stream would decode as ISO-8859-1.
            properties.load(new InputStreamReader(ins, "UTF-8"));
        } catch (IOException e) {
            // A read failure becomes an unchecked RuntimeException naming the file.
            throw new RuntimeException(String.format("读取%s配置文件失败", fileName), e);
        } finally {
            // The stream is closed on both the success and the failure path, and errors from
            // closing are ignored.
            IOUtils.closeQuietly(ins);
        }
        return properties;
    }
}
