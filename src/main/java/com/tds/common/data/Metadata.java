/*
 * Abstract base whose subclasses must supply a name string and a value string.
 */
package com.tds.common.data;

public abstract class Metadata {
    public abstract String getName();
    public abstract String getValue();
}
