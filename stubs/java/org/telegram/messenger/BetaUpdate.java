// Stand-in for the framework's update description.
package org.telegram.messenger;

public class BetaUpdate {
    public final String version;
    public final int versionCode;
    public final String changelog;

    public BetaUpdate(String version, int versionCode, String changelog) {
        this.version = version;
        this.versionCode = versionCode;
        this.changelog = changelog;
    }
}
