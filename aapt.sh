#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project's base directory.
# In : target/aars.txt, target/aars-test.txt   (AAR paths, ':'-separated, from dependency:build-classpath)
# Out: target/aar/<name>/                      each AAR unpacked
#      target/classes/**                       classes.jar (+ libs/*.jar) of the main AARs
#      target/test-classes/**                  classes of the test-only AARs (androidx.test:monitor, ...)
#      target/generated-sources/aapt/**/R.java R of the app and of every AAR package that has resources
#      target/resources.ap_                    resources.arsc + compiled res/ + binary manifest + assets
#      (android_resource_apk in com/android/tools/test_config.properties, read by Robolectric)
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# aapt1 (Android 10, framework API 29) cannot compile some resources of current AARs:
#  - folders qualified -v30 and up (they use attributes newer than API 29): dropped
#  - <id name=".."/> (aapt2 syntax, lifecycle/activity/savedstate >= 2023)  -> <item type="id" ../>
#  - <macro> (aapt2, material >= 1.8): inlined where referenced as @macro/name, then removed
#  - <attr format=".." name="android:x"/> in styleables (constraintlayout 2.0.x): format dropped
#  - ="@id/x" before the "@+id/x" in the same layout (material): made "@+id/x"
#  - <dimen>30%</dimen> (material 1.12)               -> <item type="dimen" format="fraction">
#  - android:lStar (API 31, androidx.core >= 1.7): renamed android_lStar, so that
#    R.styleable.ColorStateListItem_android_lStar still exists (core's code reads it)
aapt1_compat() {
  rm -rf "$1"/*-v3[0-9] "$1"/*-v[4-9][0-9]
  find "$1" -name '*.xml' -print0 | xargs -0 -r perl -0777 -i -pe '
    BEGIN { for (glob("'"$1"'/values*/*.xml")) { local $/; open my $f, "<", $_; my $x = <$f>;
              $M{$1} = $2 while $x =~ m{<macro name="([^"]+)">([^<]*)</macro>}g } }
    s{\s*<macro name="[^"]+">[^<]*</macro>}{}g;
    s{\@macro/([A-Za-z0-9_]+)}{$M{$1} // die "unknown macro $1"}ge;
    s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<attr format="[^"]*" name="android:}{<attr name="android:}g;
    s{<attr name="android:lStar"/>}{<attr name="android_lStar" format="float"/>}g;
    s{android:lStar=}{android_lStar=}g;
    s{<dimen name="([^"]+)">([0-9.]+%)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
    s{="\@id/}{="\@+id/}g if $ARGV !~ m{/values[^/]*/};'
}

unpack() {   # $1 = list file, $2 = class output dir
  local aar name dir
  mkdir -p "$2"
  for aar in $(tr ':' ' ' < "$1"); do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
      done
      [ -d "$dir/res" ] && aapt1_compat "$dir/res"
      touch "$dir/.done"
    fi
    echo "$dir"
  done
}
# A changed AAR list (version bump) would leave stale classes behind: start those folders afresh.
if ! cat "$T/aars.txt" "$T/aars-test.txt" | cmp -s - "$T/aar/.list"; then
  rm -rf "$T/aar" "$T/classes" "$T/test-classes"
fi
main_dirs=$(unpack "$T/aars.txt" "$T/classes")
unpack "$T/aars-test.txt" "$T/test-classes" > /dev/null
cat "$T/aars.txt" "$T/aars-test.txt" > "$T/aar/.list"

# Resource dirs (the app's first: aapt takes the leftmost match) and packages needing an R class.
res_args=(-S src/main/res)
pkgs=(com.evnevia.iformdomainsdk)   # the domain SDK's R (its raw key) lives in the app's resources
for d in $main_dirs; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

rm -rf "$T/generated-sources/aapt"
mkdir -p "$T/generated-sources/aapt"
# Assets: the AARs' (threetenabp ships its time-zone database as an asset), then the app's on top.
rm -rf "$T/assets"; mkdir -p "$T/assets"
for d in $main_dirs; do [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"; done
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
assets=(-A "$T/assets")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/aapt" \
  -F "$T/resources.ap_"

# One R with every id, for the app's package. Each library package gets a stub R whose nested
# classes extend the app's (JVM field resolution looks in superclasses), instead of
# aapt --extra-packages, which writes a full 2.4 MB copy per package (74 MB for 31 packages).
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
app_r="$T/generated-sources/aapt/${app_pkg//.//}/R.java"
sed -i 's/public static final class \([a-z]*\) {/public static class \1 {/' "$app_r"
types=$(sed -n 's/^ *public static class \([a-z]*\) {/\1/p' "$app_r")
for pkg in "${pkgs[@]}"; do
  [ "$pkg" = "$app_pkg" ] && continue
  out="$T/generated-sources/aapt/${pkg//.//}/R.java"
  [ -f "$out" ] && continue
  mkdir -p "$(dirname "$out")"
  { echo "package $pkg;"; echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends $app_pkg.R.$t {}"; done
    echo "}"; } > "$out"
done
