// Stand-in for the feedback SDK (Umeng feedback): how a developer's reply would be announced.
package com.umeng.fb;

public enum a_2 {
    NotificationBar
}
