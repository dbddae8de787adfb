#!/bin/bash
# Run by Maven (generate-sources): puts the androidx AARs that target/aar holds on the class path
# (their classes go into target/classes) and links the app's and the AARs' resources with Debian's
# aapt into target/resources.ap_, for Robolectric. The committed R.java stays the app's R.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() pkgs=()
for f in aar/*.jar; do unzip -qo "$f" -d classes; done
for f in aar/*.aar; do
  d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    # aapt1 knows neither aapt2's <id name="x"/> nor API 31's android:lStar.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done
rm -rf r-gen; mkdir r-gen
aapt package -f -m --non-constant-id --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r-gen -F resources.ap_ \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
rm r-gen/ar/teldeto/app/R.java
javac -nowarn -d classes $(find r-gen -name R.java)
