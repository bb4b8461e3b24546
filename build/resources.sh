#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes into target/classes, compiles the
# app's and the AARs' resources with Debian's aapt into target/app.ap_, compiles the libraries' R classes
# and writes the config that tells Robolectric where the manifest and the resources are.
# aapt1 wants attr as type 0x01, while R.java has anim there: res/values/public.xml pins the two the other
# way round and SwapTypes.java exchanges them back in the .ap_ and in the libraries' R files.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/gen
mkdir -p $T/aar $T/gen $T/classes/com/android/tools
res=() pkgs=()
for f in $T/aars/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' 2> /dev/null
    done
    if [ -d "$d/res" ]; then
        # Forms that only aapt2 reads.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$d/res")
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        # androidx.cardview.R is committed in src/main/java.
        [ "$p" = androidx.cardview ] || pkgs+=("$p")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/gen -F $T/app.ap_ > $T/aapt.log
rm $T/gen/com/fenvalix/pokemoney/R.java
java build/SwapTypes.java $T/app.ap_
find $T/gen -name R.java -exec perl -0pi -e 's#/\*.*?\*/##gs; s/0x7f0([13])/"0x7f0" . (4 - $1)/ge' {} +
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.fenvalix.pokemoney
PROPS
