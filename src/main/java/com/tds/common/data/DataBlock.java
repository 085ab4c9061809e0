/*
 * Groups a label, a Metadata reference and a count as mutable public fields.
 */
package com.tds.common.data;

public class DataBlock {

    public String label;

	public Metadata metadata;

    public int count;

}
