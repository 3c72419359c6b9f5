/*
 * Runs the client end to end against the server named on the command line. It creates a bucket,
 * uploads a short UTF-8 text with one metadata pair and searches by that same pair. It then prints
 * and deletes each object found, and finally closes the AutoReleaser singleton.
 */
package com.drarara.cms.example;

import com.drarara.cms.client.CmsClient;
import com.drarara.cms.client.model.CmsObject;
import com.drarara.cms.client.service.conn.AutoReleaser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * 示例：创建bucket，上传带元数据的对象，按元数据查找、下载并打印，最后删除。
 * 参数：服务地址 accessKey secretKey，如 http://127.0.0.1:8080 demo-key demo-secret
 */
public class CmsExample {

    public static void main(String[] args) throws Exception {
        // Three arguments are required; with fewer, this line throws
        // ArrayIndexOutOfBoundsException.
        CmsClient client = new CmsClient(args[0], args[1], args[2]);
        client.creatBucket("example", "tenant-1", true, false);

        Map<String, String> metadata = Collections.singletonMap("author", "张三");
        byte[] text = "你好，CMS".getBytes(StandardCharsets.UTF_8);
        client.simpleUpload("example", "hello.txt", new ByteArrayInputStream(text), metadata);

        List<String> ids = client.searchIdByMeta("example", metadata);
        System.out.println("found: " + ids);
        for (String id : ids) {
            CmsObject object = client.simpleDownload("example", id, false);
            // Reading the content to the end gives the download's connection back before the
            // delete runs.
            System.out.println(id + ": " + IOUtils.toString(object.getObjectContent(), StandardCharsets.UTF_8));
            client.simpleDelete("example", id);
        }
        // Runs last, after every downloaded stream has been read.
        AutoReleaser.getInstance().close();
    }
}
