// Stand-in for the update SDK (Umeng update): the answer of an update check.
package com.umeng.b;

public class d {
    /** The update log. */
    public String b;
    /** The new version. */
    public String c;

    public d(String updateLog, String version) {
        this.b = updateLog;
        this.c = version;
    }
}
