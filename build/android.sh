#!/usr/bin/env bash
# Run by Maven at generate-sources (there is no Android Gradle plugin here): puts the classes of
# the AARs that dependency:build-classpath listed on the class paths, and makes R.java and the
# resource table target/app.ap_ from src/main/res, src/main/assets and the AARs' res with aapt.
set -euo pipefail
t=target
mkdir -p $t/aars $t/classes $t/test-classes $t/framework
rm -rf $t/generated-sources/aapt && mkdir -p $t/generated-sources/aapt

# Unzips an AAR, and its classes into the given class folder; prints its folder.
unpack() {
    local d=$t/aars/$(basename "$1" .aar)
    unzip -qo "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    echo "$d"
}

res=() packages=()
IFS=: read -ra main <<< "$(cat $t/aars-main.txt)"
for aar in "${main[@]}"; do
    d=$(unpack "$aar" $t/classes)
    if [ -d "$d/res" ]; then
        # aapt v1 knows only the long form of an id item.
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' || true
        res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
IFS=: read -ra all <<< "$(cat $t/aars-test.txt)"
for aar in "${all[@]}"; do
    [[ " ${main[*]} " == *" $aar "* ]] || unpack "$aar" $t/test-classes > /dev/null
done

# The API-34 framework table: Debian's framework-res.apk lacks android:lStar.
[ -f $t/framework/resources.arsc ] || unzip -qo $t/android-all-14.jar resources.arsc AndroidManifest.xml -d $t/framework
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I $t/framework --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/generated-sources/aapt -F $t/app.ap_
javac -nowarn -d $t/classes $(find $t/generated-sources/aapt -name '*.java')
