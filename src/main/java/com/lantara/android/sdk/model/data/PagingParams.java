/*
 * Holds a page size and the id a page starts from, both plain mutable values that default to zero
 * and null.
 */
package com.lantara.android.sdk.model.data;

public class PagingParams {

    private int perPage;
    private String startId;

    public int getPerPage() {
        return perPage;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public String getStartId() {
        return startId;
    }

    public void setStartId(String startId) {
        this.startId = startId;
    }
}
