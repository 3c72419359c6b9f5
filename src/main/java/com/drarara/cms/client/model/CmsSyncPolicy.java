/*
 * Mutable bean describing how one tenant's bucket is synchronised. It holds a schedule string,
 * sync and notify URLs, a key pair and auth and MD5-check flags. One constructor fills the
 * location and schedule fields, and another fills only the two flags. generateID gives the policy
 * a UUID once, and the getters and setters read and write each field directly.
 */
package com.drarara.cms.client.model;

import com.drarara.utils.UUIDUtils;

public class CmsSyncPolicy {

    private String id;//同步策略ID
    private String tenantID;//租户id
    private String bucketName;//bucket name
    /**
     * Kept as the raw string given; nothing here parses or validates the schedule.
     */
    private String syncCornTab;//同步时间配置表
    private String accKey;
    private String secretKey;
    private String syncURL;//同步URL
    private String notifyURL;//通知URL
    private boolean auth;
    private boolean md5Check;
    
    public boolean isAuth() {
		return auth;
	}

	public void setAuth(boolean auth) {
		this.auth = auth;
	}

	public boolean isMd5Check() {
		return md5Check;
	}

	public void setMd5Check(boolean md5Check) {
		this.md5Check = md5Check;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTenantID() {
		return tenantID;
	}

	public void setTenantID(String tenantID) {
		this.tenantID = tenantID;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getSyncCornTab() {
		return syncCornTab;
	}

	public void setSyncCornTab(String syncCornTab) {
		this.syncCornTab = syncCornTab;
	}

	public String getSyncURL() {
		return syncURL;
	}

	public void setSyncURL(String syncURL) {
		this.syncURL = syncURL;
	}

	public String getAccKey() {
		return accKey;
	}

	public void setAccKey(String accKey) {
		this.accKey = accKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getNotifyURL() {
		return notifyURL;
	}

	public void setNotifyURL(String notifyURL) {
		this.notifyURL = notifyURL;
	}

	/**
	 * Leaves every string null and both flags false.
	 */
	public CmsSyncPolicy(){}
    
	public CmsSyncPolicy(String tenantID, String bucketName, String syncCornTab, String syncURL, String notifyURL) {
        this.tenantID = tenantID;
        this.bucketName = bucketName;
        this.syncCornTab = syncCornTab;
        this.syncURL = syncURL;
        this.notifyURL = notifyURL;
    }
    
    /**
     * All string fields, including id, stay null until set or until generateID is called.
     */
    public CmsSyncPolicy(boolean auth, boolean md5Check) {
        this.auth = auth;
        this.md5Check = md5Check;
    }
    
    /**
     * Assigns a UUID only while id is null, so repeated calls or an id set earlier through setId
     * keep the existing value. It returns this so it can chain, as in new
     * CmsSyncPolicy(...).generateID().
     */
    public CmsSyncPolicy generateID(){
    	if(id == null){
    		id = UUIDUtils.generateUUID();
    	}
    	return this;
    }
}
