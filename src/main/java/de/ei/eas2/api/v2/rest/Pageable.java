/*
 * Immutable page request holding a page size, a row offset and the sort orders, which the
 * constructor wraps into a Sort.
 */
package de.ei.eas2.api.v2.rest;

import java.util.List;

/** size 0: all. */
public class Pageable {

    private final int size;
    private final long offset;
    private final Sort sort;

    /**
     * List.of makes an unmodifiable list of the varargs: no orders gives an empty Sort, and a null
     * element throws NullPointerException.
     */
    public Pageable(int size, long offset, Order... orders) {
        this.size = size;
        this.offset = offset;
        this.sort = new Sort(List.of(orders));
    }

    public int getSize() { return size; }
    public long getOffset() { return offset; }
    public Sort getSort() { return sort; }

    public static class Sort {
        private final List<Order> orders;

        public Sort(List<Order> orders) { this.orders = orders; }

        public List<Order> getOrders() { return orders; }
    }
}
