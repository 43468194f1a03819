#!/usr/bin/env bash
# Installs what the build and tests need on a Debian machine of this kind: aapt and the
# framework resources it links against, ffmpeg, and yt-dlp (pinned) for the downloads.
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v ffmpeg >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res ffmpeg unzip >/dev/null
fi
python3 -m pip install -q yt-dlp==2026.12.12
