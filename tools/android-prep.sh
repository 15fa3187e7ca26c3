#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to TARGET/aar/{main,test} and runs aapt.
#   - classes.jar (+ libs/*.jar) of main AARs  -> TARGET/classes       (so they are on every class path)
#   - classes.jar of test-only AARs            -> TARGET/test-classes  (e.g. androidx.test:monitor)
#   - res/ of main AARs                        -> extra aapt -S dirs (app res first = highest priority)
#   - package of every main AAR with resources -> aapt --extra-packages (one R class per library package)
#   - aapt writes TARGET/generated-sources/r/**/R.java and TARGET/resources.ap_ (binary resources for Robolectric)
# usage: android-prep.sh TARGET_DIR ANDROID_MANIFEST RES_DIR FRAMEWORK_RES_APK
set -euo pipefail
T=$1; MANIFEST=$2; RES=$3; FW=$4
EXP=$T/aars
mkdir -p "$EXP" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

explode() { # AAR_FILE CLASSES_OUT_DIR ; prints the exploded dir
  local aar=$1 out=$2 dir
  dir=$EXP/$(basename "$aar" .aar)
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"; touch "$dir/.done"
  fi
  local j
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    # keep META-INF/*.kotlin_module (Kotlin needs them for top-level functions), drop manifest/signatures
    unzip -qq -o "$j" -d "$out" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>&1 | grep -v '^caution' || true
  done
  echo "$dir"
}

res_args=(-S "$RES")
pkgs=()
declare -A main_aars=()
shopt -s nullglob
for aar in "$T"/aar/main/*.aar; do
  main_aars[$(basename "$aar")]=1
  dir=$(explode "$aar" "$T/classes")
  # AndroidX AARs (pulled in by newer libraries, e.g. exoplayer 2.19) clash with the support-28 resources
  # under aapt 1 (duplicate attrs, <id> tags): use their classes only, not their res/R
  case "$(basename "$aar")" in androidx.*) continue;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [[ " ${pkgs[*]-} " == *" $p "* ]] || pkgs+=("$p")
  fi
done
for aar in "$T"/aar/test/*.aar; do
  [ -n "${main_aars[$(basename "$aar")]-}" ] && continue
  explode "$aar" "$T/test-classes" >/dev/null
done

extra=()
# the app's assets (Lottie animations...) go into resources.ap_, where Robolectric's AssetManager reads them
if [ -d "$(dirname "$MANIFEST")/assets" ]; then extra+=(-A "$(dirname "$MANIFEST")/assets"); fi
if [ ${#pkgs[@]} -gt 0 ]; then extra+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" -I "$FW" \
  -J "$T/generated-sources/r" "${extra[@]}" \
  -F "$T/resources.ap_"
echo "android-prep: ${#main_aars[@]} main AARs, R for ${#pkgs[@]} library packages + app; resources.ap_ written"
