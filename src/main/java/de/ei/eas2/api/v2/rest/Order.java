/*
 * Immutable pair of a property name and a sort direction, which Pageable collects into its Sort.
 */
package de.ei.eas2.api.v2.rest;

public class Order {

    public enum Direction { ASC, DESC }

    private final String property;
    private final Direction direction;

    public Order(String property, Direction direction) {
        this.property = property;
        this.direction = direction;
    }

    public String getProperty() { return property; }
    public Direction getDirection() { return direction; }
}
