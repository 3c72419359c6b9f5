package com.drarara.cms.client;

/**
 * sdk 资源路径管理类
 */
public class CmsPath {

    // ======================cms doc/image/video 资源路径==================

    /**
     * 上传object 资源路径
     */
    public static final String SIMPLE_OBJECT_UPLOAD_PATH = "/object/upload/%s/%s";
    /**
     * 下载object 资源路径
     */
    public static final String SIMPLE_OBJECT_DOWNLOAD_PATH = "/object/download/%s/%s/%s";
    /**
     * 下载object 资源路径(私有版本接口)
     *
     */
    public static final String SIMPLE_OBJECT_PRIVATE_DOWNLOAD_PATH = "/object/download/%s";
    /**
     * 删除object资源路径
     */
    public static final String SIMPLE_OBJECT_DELETE_PATH = "/object/delete/%s/%s";
    /**
     * 获取图片（经过优化过的图片）
     */
    public static final String SIMPLE_OBJECT_SHOW_PIC_PATH = "/object/image/%s/%s/%s";
    /**
     * 获取图片
     */
    public static final String SIMPLE_OBJECT_SHOW_PIC_BY_ACCKEY_PATH = "/object/image/accKey/%s/%s/%s";
    /**
     * 根据自定义元数据查询对应对象Id
     */
    public static final String SIMPLE_OBJECT_SEARCH = "/object/objectId/%s/_search";
    /**
     * 获取媒体实体的编码信息
     */
    public static final String MEDIA_AV_INFO = "/avinfo/%s/%s";
    /**
     * 获取媒体实体的编码信息(私有版本)
     */
    public static final String MEDIA_AV_INFO_PRIVATE = "/avinfo/private/%s";
    /**
     * pfop资源路径
     */
    public static final String MEDIA_PFOP = "/pfop/%s/%s";
    /**
     * pfop资源路径（私有版本接口）
     */
    public static final String MEDIA_PFOP_PRIVATE = "/pfop/private/%s";

    // ======================cms 图片操作==================

    /**
     * 图片裁剪操作资源路径
     */
    public static final String IMAGE_CUT = "/imageCut/%s/%s/%s/%s/%s/%s/%s";
    /**
     * 图片裁剪操作资源路径（私有版本）
     */
    public static final String IMAGE_CUT_PRIVATE = "/imageCut/private/%s/%s/%s/%s/%s/%s";
    /**
     * 图片格式化资源路径
     */
    public static final String IMAGE_FORMAT = "/imageFormat/%s/%s/%s/%s";
    /**
     * 图片格式化资源路径（私有版本）
     */
    public static final String IMAGE_FORMAT_PRIVATE = "/imageFormat/private/%s/%s/%s";
    /**
     * 获取图片编码信息
     */
    public static final String IMAGE_INFO = "/imageInfo/%s/%s";
    /**
     * 获取图片编码信息（私有版本）
     */
    public static final String IMAGE_INFO_PRIVATE = "/imageInfo/private/%s";
    /**
     * 生成缩放指定比例的图片
     */
    public static final String IMAGE_THUMBNAIL = "/imageThumbnail/%s/%s/%s/%s";
    /**
     * 生成缩放指定比例的图片（私有版本）
     */
    public static final String IMAGE_THUMBNAIL_PRIVATE = "/imageThumbnail/private/%s/%s/%s";
    /**
     *工具尺寸压缩图片 规则, M/andp/h/m/s, M: 样式取值 1: 限定长边保持长宽比缩放，2: 限定宽度缩放，3: 限定高度缩放
     */
    public static final String IMAGE_VIEW = "/imageView/%s/%s/%s/%s";
    /**
     *按比例进行压缩图片，例 w-1024-PNG
     */
    public static final String IMAGE_VIEW2 = "/imageView2/%s/%s/%s/%s";
    /**
     *工具尺寸压缩图片 规则, M/andp/h/m/s, M: 样式取值 1: 限定长边保持长宽比缩放，2: 限定宽度缩放，3: 限定高度缩放
     */
    public static final String IMAGE_VIEW_PRIVATE = "/imageView/private/%s/%s/%s";
    /**
     *添加文字水印后的链接, 例 text_5oyr5aW977yB77yB77yB_fontcolor_343434_fontsize_22
     */
    public static final String IMAGE_WATERMARK_VIEW = "/watermark/%s/%s/%s/%s";
    /**
     *图片旋转指定角度
     */
    public static final String ROTATE = "/rotate/%s/%s/%s/%s";
    /**
     * 创建bucket
     */
    public static final String CREAT_BUCKET = "/tenant/syncPolicy";

    // ======================cms admin 管理接口==================

    /**
     * 管理接口，上传Object 资源路径
     */
    public static final String ADMIN_OBJECT_UPLOAD_PATH = "/admin/object/%s/%s";
    /**
     * probe-client 管理接口，上传获取图片humanMark结果 资源路径
     */
    public static final String ADMIN_PUT_MARK_TARGET = "/admin/mark/%s";
    /**
     * probe-client 管理接口，上传获取图片humanTarget框 资源路径
     */
    public static final String ADMIN_GET_MARK_TARGET = "/admin/mark/%s";
    /**
     * probe-client 健康检测 资源路径
     */
    public static final String ADMIN_SERVER_ALIVE_TARGET = "/admin/server/alive";
}
