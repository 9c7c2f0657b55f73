// Stand-in for the ad/consent SDK's (shrunk "PushSpring") consent listener.
package com.f.a;

public interface l {
    /** The user tapped Accept in the disclosure dialog. */
    void onAcceptanceClick();
}
