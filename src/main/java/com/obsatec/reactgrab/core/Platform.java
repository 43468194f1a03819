/*
 * Fixed set of platforms; each constant carries a lowercase text label in the public field label.
 */
package com.obsatec.reactgrab.core;

public enum Platform {
    TIKTOK("tiktok"),
    INSTAGRAM("instagram"),
    YOUTUBE("youtube"),
    X("x"),
    FACEBOOK("facebook"),
    REDDIT("reddit"),
    SNAPCHAT("snapchat"),
    OTHER("other");

    public final String label;

    Platform(String label) {
        this.label = label;
    }
}
