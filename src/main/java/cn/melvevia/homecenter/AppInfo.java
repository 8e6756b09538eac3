/*
 * Holds an app's version, name and link strings, all set together by the constructor.
 */
package cn.melvevia.homecenter;

public class AppInfo {
    public String version;
    public String name;
    public String link;

    public AppInfo(String version, String name, String link) {
        this.version = version;
        this.name = name;
        this.link = link;
    }
}
