#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, res beside them;
# the tests' AARs into target/test-classes),
# then packages src/main/res with theirs through Debian's aapt: target/resources.ap_ for Robolectric
# and the libraries' R classes in target/generated-sources/r. The app's own R.java, whose numbers
# res/values/public.xml pins, and the checked-in androidx.fragment R stay as they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
for aar in "$t"/test-aars/*.aar; do
    unzip -p "$aar" classes.jar > "$t/aar/test.jar" && unzip -qo "$t/aar/test.jar" -d "$t/test-classes"
done
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
    # This aapt knows neither android:lStar (API 31) nor <id name=".."/>: a local attr stands in
    # for the first, keeping R.styleable.ColorStateListItem_android_lStar, and <item type="id"> for the second.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
        -e 's/android:lStar=/app:lStar=/' \
        -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$t/resources.ap_"
rm -f "$t/generated-sources/r/kr/co/lorvivex/counter/R.java" "$t/generated-sources/r/androidx/fragment/R.java"
