// Stand-in for the update SDK (Umeng update): the listener of an update check.
package com.umeng.b;

public interface c {
    /** status 0: a newer version (response set); 1: no update; 2: not on wifi when wifi is required. */
    void onUpdateReturned(int status, d response);
}
