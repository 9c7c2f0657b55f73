// Stand-in for the Microsoft Tag reader SDK (service retired): no tag is ever recognised.
package com.microsoft.tag.api;

/** Opens the experience behind a recognised tag; with no service there is none to open. */
public class TagLauncher {
    public enum LaunchType { NONE }

    public void launchExperience(LaunchType type) {
    }
}
