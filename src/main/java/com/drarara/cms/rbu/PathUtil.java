/*
 * Maps an upload id to its own folder under a fixed root.
 */
package com.drarara.cms.rbu;

import java.io.File;

/**
 * 分片上传临时文件的目录
 */
public class PathUtil {

    private final String root;

    public PathUtil(String root) {
        this.root = root;
    }

    /**
     * 某次上传的临时文件目录：root下以uploadId命名的文件夹
     */
    public File getObjectRootPath(String uploadId) {
        // Only joins the two paths; nothing is created on disk.
        return new File(root, uploadId);
    }
}
