/*
 * A mutable pair of a string key and a string value.
 */
package com.weltevio.bustracker.models;

public class KeyValue {
    public String key;
    public String value;
}
