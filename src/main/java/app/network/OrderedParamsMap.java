/*
 * A string-keyed parameter map whose iteration follows insertion order.
 */
package app.network;

import java.util.LinkedHashMap;

public class OrderedParamsMap extends LinkedHashMap<String, Object> {
}
