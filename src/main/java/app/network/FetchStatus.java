/*
 * Single-constant enum with the same constant name as FetchResult, but a separate type.
 */
package app.network;

public enum FetchStatus {
    FETCH_SUCCESS
}
