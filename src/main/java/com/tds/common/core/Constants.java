/*
 * Holds no members, and its private constructor blocks creating instances.
 */
package com.tds.common.core;

public final class Constants {
    private Constants() {
    }
}
