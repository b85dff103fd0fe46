// Stand-in for the update SDK (Umeng update): the listener of an update check.
package com.umeng.b;

public interface c {
    /** status 0: a newer version (response set); 1: no update. */
    void onUpdateReturned(int status, d response);
}
