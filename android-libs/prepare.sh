#!/usr/bin/env bash
# Unzips the AARs that Maven copied, compiles the app's res/ and assets/ together with the AARs'
# res/ through Debian's aapt (into res.ap_, which Robolectric reads, and the R classes of the
# libraries, of coach.elrozo.cn and of the PAG plug-in), and joins all classes into
# android-libs.jar for the app module. cn/elrozo/coach/R.java is the checked-in one.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
main=$root/src/main
if [ -f "$target/android-libs.jar" ] && [ -z "$(find "$main/res" "$main/assets" "$main/AndroidManifest.xml" "$target/aar" -newer "$target/android-libs.jar" 2>/dev/null | head -1)" ]; then
  exit 0
fi
rm -rf "$target/aars" "$target/gen" "$target/classes-all" "$target/r-classes"
mkdir -p "$target/aars" "$target/gen" "$target/classes-all" "$target/r-classes"
res_args=(-S "$main/res")
packages=(coach.elrozo.cn cn.elrozo.coach com.example.uniplugin_pag)
for aar in "$target"/aar/*.aar; do
  dir=$target/aars/$(basename "$aar" .aar)
  unzip -qo -d "$dir" "$aar" classes.jar 'res/*' AndroidManifest.xml 'libs/*.jar' 2>/dev/null || true
  if [ -d "$dir/res" ]; then
    # Two edits that the older aapt needs: <id name=".."/> as an item, and no API 31 android:lStar.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    # -n: a class that an earlier AAR already gave is kept (lifecycle-viewmodel-android 2.8.7
    # before the older lifecycle-viewmodel-ktx 2.6.2, whose ViewModelKt calls a removed method).
    [ -f "$jar" ] && unzip -qn -d "$target/classes-all" "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'
  done
done
assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^coach.elrozo.cn$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/gen" -F "$target/res.ap_" --extra-packages "$extra"
rm -f "$target/gen/cn/elrozo/coach/R.java"
find "$target/gen" -name R.java > "$target/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$target/classes-all" @"$target/r-sources.txt"
rm -f "$target/android-libs.jar"
(cd "$target/classes-all" && jar cf "$target/android-libs.jar" .)
mkdir -p "$target/test-config/com/android/tools"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/res.ap_
android_custom_package=cn.elrozo.coach
PROPS
