// Stand-in for Google Play services' AbstractDataBuffer: a result list with its Status, held in memory.
package com.google.android.gms.common.data;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataBuffer<T> implements Iterable<T> {
    private final Status status;
    private final List<T> items;

    protected AbstractDataBuffer(Status status, List<T> items) {
        this.status = status;
        this.items = items;
    }

    public Status getStatus() { return status; }

    public int getCount() { return items.size(); }

    public T get(int position) { return items.get(position); }

    @Override
    public Iterator<T> iterator() { return items.iterator(); }

    public void release() {
    }
}
