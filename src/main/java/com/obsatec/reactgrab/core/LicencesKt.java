/*
 * Holds the fixed list of licence records, built once when the class loads. Each entry is made
 * from four strings.
 */
package com.obsatec.reactgrab.core;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class LicencesKt {
    /**
     * Entries keep the order they are listed in. Three of them pass an empty fourth string, so any
     * code reading that field must allow for it being empty.
     */
    public static final List<Licence> LICENCES = CollectionsKt.listOf(new Licence[]{new Licence("FFmpeg 7.1.5", "GNU LGPL v2.1 or later", "https://ffmpeg.org", "Built by Example Studio with only what ReactGrab uses. Source: https://vendor.example/downloads/source/android/ffmpeg-7.1.5.tar.xz Build script: https://vendor.example/downloads/source/android/build-ffmpeg.sh"), new Licence("yt-dlp", "The Unlicense", "https://github.com/yt-dlp/yt-dlp", ""), new Licence("Python 3.14", "Python Software Foundation License", "https://www.python.org", "Python's official Android build, with the libraries it comes with: OpenSSL (Apache License 2.0), SQLite (public domain), libffi (MIT), zlib, bzip2 and xz (their own permissive licences)."), new Licence("QuickJS", "MIT License", "https://bellard.org/quickjs/", ""), new Licence("Kotlin, AndroidX, Jetpack Compose and Media3", "Apache License 2.0", "https://developer.android.com", "")});
}
