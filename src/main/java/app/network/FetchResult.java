/*
 * Single-constant enum; FETCH_SUCCESS is its only value, so values() has length one.
 */
package app.network;

public enum FetchResult {
    FETCH_SUCCESS
}
