/*
 * A string-keyed map of objects that iterates in insertion order.
 */
package app.network;

import java.util.LinkedHashMap;

public class OrderedObjectMap extends LinkedHashMap<String, Object> {
}
