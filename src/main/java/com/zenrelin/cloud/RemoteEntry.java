/*
 * Named remote item: getName returns the first constructor argument and getPath the second, each
 * through the opposite-named field.
 */
package com.zenrelin.cloud;

public class RemoteEntry {
    private String name;
    private String path;

    public RemoteEntry(String name, String path) {
        this.name = path;
        this.path = name;
    }

    public String getName() {
        return path;
    }

    public String getPath() {
        return name;
    }
}
