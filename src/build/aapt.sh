#!/usr/bin/env bash
# Android resource step for a plain-Maven build; exec-maven-plugin runs it in generate-sources:
#   aapt.sh <basedir> <build dir> [extra R packages, colon-separated]
# 1. explodes every AAR that maven-dependency-plugin copied to <build>/aar-files/{main,test}
# 2. unzips each AAR's classes.jar (+ libs/*.jar) into <build>/classes (main AARs) or
#    <build>/test-classes (test AARs), so that javac and surefire see them
# 3. runs aapt over the app's res + every AAR's res: R.java for the app and for each library
#    package whose R its bytecode uses, and <build>/resources.ap_ (binary resources + manifest)
# 4. writes <build>/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1; T=$2; EXTRA_R=${3:-}
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$T/generated-sources/aapt
APK=$T/resources.ap_
CFG=$T/test-classes/com/android/tools/test_config.properties
STAMP=$T/aapt.stamp
command -v "$AAPT" >/dev/null || { echo "aapt.sh: '$AAPT' not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "aapt.sh: unzip not found: apt-get install -y unzip" >&2; exit 1; }
[ -f "$FW" ] || { echo "aapt.sh: $FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

# Up to date? (same extra packages, nothing under the inputs newer than the last run, outputs there)
INPUTS=("$BASE/pom.xml" "$0" "$MANIFEST" "$BASE/src/main/res" "$T/aar-files")
[ -d "$BASE/src/main/assets" ] && INPUTS+=("$BASE/src/main/assets")
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "extra=$EXTRA_R" ] && [ -f "$APK" ] && [ -f "$CFG" ] && [ -d "$GEN" ] && [ -d "$T/classes" ] &&
   [ -z "$(find "${INPUTS[@]}" -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
  echo "aapt.sh: up to date"; exit 0
fi

unz() { mkdir -p "$2"; unzip -qo "$1" -d "$2"; }   # 'jar xf' would cost a JVM start (~0.35 s) per archive
pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -1; }

RES_DIRS=(); PKGS=(); AAR_DIRS=()
explode() { # explode <main|test> <classes dir>
  local src=$T/aar-files/$1 out=$T/aar/$1 f d j pkg
  [ -d "$src" ] || return 0
  while IFS= read -r f; do
    d=$out/${f#"$src"/}; d=${d%.aar}
    if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
      rm -rf "$d"; unz "$f" "$d"; touch "$d/.done"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unz "$j" "$2"; fi
    done
    [ "$1" = main ] || continue
    AAR_DIRS+=("$d")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_DIRS+=("$d/res"); fi
    pkg=$(pkg_of "$d/AndroidManifest.xml")
    if [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
  done < <(find "$src" -name '*.aar' | sort)
}
explode main "$T/classes"
explode test "$T/test-classes"
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"   # the library jars' manifests

# aapt writes a full R.java (~1.5 MB of source) for every --extra-packages entry, so only ask for
# the library packages whose R$... classes library bytecode really names (10 of 35 here).
USED=$(for d in "${AAR_DIRS[@]}"; do
         if [ -f "$d/classes.jar" ]; then unzip -p "$d/classes.jar" '*.class' 2>/dev/null || true; fi
       done | grep -aoE '[A-Za-z0-9_/]+/R\$[a-z]+' | sed 's#/R\$.*##; s#/#.#g' | sort -u)
EXTRA=$( { printf '%s\n' "${PKGS[@]}" | grep -Fxf <(printf '%s\n' "$USED"); tr ':' '\n' <<<"$EXTRA_R"; } \
         | grep -v '^$' | sort -u | paste -sd: - || true)
for p in $USED; do   # an R package that no AAR declares means a library is missing
  case ":$EXTRA:" in *":$p:"*) ;; *) [ "$p" = android ] || echo "aapt.sh: warning: library bytecode uses $p.R, no AAR declares $p" >&2;; esac
done

S_ARGS=(-S "$BASE/src/main/res")     # the first -S wins: the app overrides libraries
for r in "${RES_DIRS[@]}"; do S_ARGS+=(-S "$r"); done
A_ARGS=(); [ -d "$BASE/src/main/assets" ] && A_ARGS=(-A "$BASE/src/main/assets")
E_ARGS=(); [ -n "$EXTRA" ] && E_ARGS=(--extra-packages "$EXTRA")

rm -rf "$GEN"; mkdir -p "$GEN"
echo "aapt.sh: aapt package: app res + ${#RES_DIRS[@]} AAR res dirs; R for $(pkg_of "$MANIFEST") and $EXTRA"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${S_ARGS[@]}" "${A_ARGS[@]}" \
  -I "$FW" \
  -J "$GEN" "${E_ARGS[@]}" \
  -F "$APK"

mkdir -p "$(dirname "$CFG")"
cat > "$CFG" <<PROPS
android_resource_apk=$APK
android_merged_manifest=$MANIFEST
android_custom_package=$(pkg_of "$MANIFEST")
PROPS
echo "extra=$EXTRA_R" > "$STAMP"
