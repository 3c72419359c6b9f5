/*
 * Releases HTTP connections held by CmsObject results whose reading never starts.
 * registerCmsObject records each object with its request in indexMap and queues it. A single
 * background thread checks the queue every 50 ms: it drops entries already released through
 * releaseConnFor, keeps those that have started reading or are still within the delay, and
 * releases the rest. indexMap is shared by caller threads and the checker thread as the record of
 * which connections are still held. After close(), getInstance replaces the singleton with a fresh
 * instance that has its own thread.
 */
package com.drarara.cms.client.service.conn;

import com.drarara.cms.client.model.CmsObject;
import org.apache.http.client.methods.HttpRequestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 自动释放连接的工具
 */
public class AutoReleaser {
    /**
     * Milliseconds a CmsObject may stay unread. For example, an object created at time t and still
     * unread at t+20000 has its connection released on the next pass.
     */
    private final static long CMS_OBJECT_READ_START_MAX_DELAY = 20000;

    //通过CmsObject对象引用释放对应的HttpRequestBase对象，
    //开始读取内容后通过手动释放连接
    private Map<CmsObject, HttpRequestBase> indexMap =
            new ConcurrentHashMap<CmsObject, HttpRequestBase>();

    //待检测是否存活的任务队列
    private Queue<ReleaseObject> releaseQueue = new ConcurrentLinkedQueue<ReleaseObject>();

    // 检测状态的线程
    private ExecutorService executorService;
    private volatile boolean closed = false;

    private static AutoReleaser instance = new AutoReleaser();
    private static Object instanceLock = new Object();

    private AutoReleaser() {
        executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new ReleaseTask());
    }

    /**
     * The lock only guards replacing a closed instance. A caller holding a reference obtained
     * before close keeps the closed one.
     */
    public static AutoReleaser getInstance() {
        synchronized (instanceLock) {
            if (instance.closed) {
                instance = new AutoReleaser();
            }
        }

        return instance;
    }

    public void registerCmsObject(CmsObject cmsObject, HttpRequestBase httpRequest) {
        // The map entry must be put before queuing, because the background pass discards queued
        // items missing from the map and could otherwise drop a fresh registration.
        indexMap.put(cmsObject, httpRequest);
        releaseQueue.add(new ReleaseObject(cmsObject, httpRequest));
    }

    /**
     * Removing the map entry makes the background pass discard the queued item on its next poll
     * instead of releasing it again. An unknown or already released object is ignored.
     */
    public void releaseConnFor(CmsObject cmsObject) {
        HttpRequestBase httpRequest = indexMap.get(cmsObject);
        if (httpRequest != null) {
            indexMap.remove(cmsObject);
            httpRequest.releaseConnection();
        }
    }

    private class ReleaseTask implements Runnable {
        @Override
        public void run() {
            while (!closed) {
                runOnce();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Drains the whole queue, holding the survivors in a local list and re-adding them
         * afterwards, so each entry is judged at most once per pass.
         */
        private void runOnce() {
            List<ReleaseObject> aliveObjects = new ArrayList<ReleaseObject>();

            ReleaseObject releaseObject = releaseQueue.poll();
            while (releaseObject != null) {
                //如果已经手动释放则从队列中丢弃该项
                if (!indexMap.containsKey(releaseObject.getCmsObject())) {
                    releaseObject = releaseQueue.poll();
                    continue;
                }

                if (isAlive(releaseObject)) {
                    aliveObjects.add(releaseObject);
                } else {
                    release(releaseObject);
                }

                releaseObject = releaseQueue.poll();
            }

            releaseQueue.addAll(aliveObjects);
        }

        private void release(ReleaseObject releaseObject) {
            releaseObject.getHttpRequest().releaseConnection();
            indexMap.remove(releaseObject.getCmsObject());
        }

        /**
         * An object that has started reading stays queued until it is released manually. An unread
         * object stays only while it is younger than the delay: one created 15000 ms ago survives,
         * while one at 20000 ms or older is released.
         */
        private boolean isAlive(ReleaseObject releaseObject) {
            long current = System.currentTimeMillis();
            CmsObject cmsObject = releaseObject.getCmsObject();
            if (cmsObject.isReadStarted()) {
                return true;
            } else if ((current - cmsObject.getCreateTimestamp()) < CMS_OBJECT_READ_START_MAX_DELAY) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static class ReleaseObject {
        private CmsObject cmsObject;
        private HttpRequestBase httpRequest;

        public ReleaseObject(CmsObject cmsObject, HttpRequestBase httpRequest) {
            this.cmsObject = cmsObject;
            this.httpRequest = httpRequest;
        }

        public CmsObject getCmsObject() {
            return cmsObject;
        }

        public HttpRequestBase getHttpRequest() {
            return httpRequest;
        }
    }

    /**
     * Once closed is set, the checker loop exits after its current pass. Any unread objects are
     * released here. Objects whose reading has started stay open until releaseConnFor is called.
     */
    public void close() {
        closed = true;
        executorService.shutdown();
        //检测线程停止后不再有人释放未开始读取的对象，关闭时直接释放
        for (CmsObject cmsObject : indexMap.keySet()) {
            if (!cmsObject.isReadStarted()) {
                releaseConnFor(cmsObject);
            }
        }
    }
}
