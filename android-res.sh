#!/usr/bin/env bash
# Android part of the Maven build; run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin:list has written target/aars.txt (group:artifact:aar:version:scope:/path.aar).
#  - installs fabric (package-lock.json) and packs its fabric.min.js with src/main/assets
#  - unpacks every AAR; its classes.jar goes to target/classes (test-scoped AARs: target/test-classes)
#  - compiles app + AAR resources with aapt v1 -> target/resources.ap_ and R.java (app package)
#  - writes an R class for each library package (its R.txt symbols, with the ids aapt gave them)
#  - writes com/android/tools/test_config.properties so Robolectric finds manifest, resources, assets
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=target GEN=target/generated-sources/r
rm -rf $T/aar $T/assets $GEN && mkdir -p $T/aar $GEN $T/classes $T/test-classes/com/android/tools
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

[ -f node_modules/fabric/dist/fabric.min.js ] || npm ci --omit=optional --no-audit --no-fund
cp -r src/main/assets $T/assets && cp node_modules/fabric/dist/fabric.min.js $T/assets/

RES=() LIBS=()
while IFS=: read -r _ a type _ scope file; do
  [ "$type" = aar ] || continue
  d=$T/aar/$a out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  unzip -qo "${file%% *}" -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ -d $d/res ] && RES+=(-S $d/res)
  [ -s $d/R.txt ] && LIBS+=($d)
done < $T/aars.txt

# aapt v1 does not understand three things that newer AAR resources use:
#  <id name=".."/> shorthand, format= on redeclared android: attrs, forward @id/ references.
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
find $T/aar -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -A $T/assets -I "$FRAMEWORK" -J $GEN -F $T/resources.ap_ --output-text-symbols $T

APP=$(pkg src/main/AndroidManifest.xml)
for d in "${LIBS[@]}"; do
  p=$(pkg $d/AndroidManifest.xml); [ "$p" = "$APP" ] && continue
  mkdir -p $GEN/${p//.//}
  awk -v pkg="$p" '
    NR == FNR { k = $1 " " $2 " " $3; $1 = $2 = $3 = ""; id[k] = substr($0, 4); next }
    ($1 " " $2 " " $3) in id { f[$2] = f[$2] "    public static final " $1 " " $3 " = " id[$1 " " $2 " " $3] ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (c in f) print "  public static final class " c " {\n" f[c] "  }"
          print "}" }' $T/R.txt $d/R.txt > $GEN/${p//.//}/R.java
done

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP
PROPS
