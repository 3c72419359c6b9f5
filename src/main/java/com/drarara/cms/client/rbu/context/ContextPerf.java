/*
 * Holds one timing record for the upload chain: a step name, the wall-clock time it began and,
 * once RBUContext.perfEnd runs, its cost in milliseconds. costDetail grows by appending text, and
 * toString renders all of it for the perf log.
 */
package com.drarara.cms.client.rbu.context;

class ContextPerf {
    private String method;
    private long startTime;
    private long cost;
    private String costDetail = "";

    public long localReadCost;
    public long remoteWriteCost;
    public long calMd5Cost;

    public ContextPerf(String method) {
        this.method = method;
        // The start time is taken at construction, so RBUContext.perf stamps each step at the
        // moment that request begins.
        this.startTime = System.currentTimeMillis();
    }

    public ContextPerf(String method, long startTime) {
        this.method = method;
        this.startTime = startTime;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getCostDetail() {
        return costDetail;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public void setCostDetail(String costDetail) {
        this.costDetail = costDetail;
    }

    @Override
    public String toString() {
        return "method='" + method + '\'' +
                ", startTime=" + startTime +
                ", cost=" + cost +
                ", detail=" + costDetail;
    }

    public void addCostDetail(String detail) {
        // Detail strings are joined with no separator, so callers supply their own.
        this.costDetail += detail;
    }
}
