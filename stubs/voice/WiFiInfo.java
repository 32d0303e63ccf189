// Stand-in for the sound-wave SDK (voice.*): a decoded access point MAC and password.
package voice;

public class WiFiInfo {
    public byte[] mac;
    public String pwd;
}
