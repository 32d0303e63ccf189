// Stand-in for the sound-wave SDK (voice.*, native libvoiceRecog): converts the texts it sends.
package voice;

public interface StringEncoder {
    String bytes2String(byte[] bytes, int offset, int length);

    byte[] string2Bytes(String text);
}
