package cn.melvevia.homecenter;

/**
 * Plain value holder; the constructor stores its arguments without any checks.
 */
public class AppInfo {
    public String version;
    public String name;
    public String link;

    public AppInfo(String mVersion, String mName, String mLink) {
        this.version = mVersion;
        this.name = mName;
        this.link = mLink;
    }
}
