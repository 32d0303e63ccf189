// Stand-in for the sound-wave SDK (voice.*): a decoded network name and password.
package voice;

public class SSIDWiFiInfo {
    public String ssid;
    public String pwd;
}
