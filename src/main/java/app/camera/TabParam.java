/*
 * Holds one row's id and value. The value starts as the empty string, so getValue gives non-null
 * until something sets null.
 */
package app.camera;

/** The TabPara row: id and the PIN lock value ("flag + PIN"). */
public class TabParam {
    private long id;
    private String value = "";

    public long getId() { return id; }
    public String getValue() { return value; }
    void setId(long id) { this.id = id; }
    void setValue(String value) { this.value = value; }
}
