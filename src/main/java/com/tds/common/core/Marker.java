/*
 * Declares an empty public class with no fields or methods.
 */
package com.tds.common.core;

public class Marker {
}
