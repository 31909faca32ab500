#!/usr/bin/env bash
# Run by the pom (generate-sources): unpacks the AARs that Maven copied into target/aar, puts their
# classes where javac and surefire see them, links the app's and the libraries' resources with aapt
# (R classes, resource apk) and tells Robolectric where they are. Also makes the PATH that the
# tests' JVM gets: every command on this machine but `su`, as on an ordinary, unrooted device.
set -euo pipefail
target=$1
res_args=()
packages=calsator.android.core
for f in "$target"/aar/*/*.aar; do
  d=${f%.aar}
  if [ "$f" -nt "$d" ]; then
    rm -rf "$d" && mkdir -p "$d"
    (cd "$d" && jar xf "$f")
  fi
  case $f in
    */aar/test/*) (mkdir -p "$target/test-classes" && cd "$target/test-classes" && jar xf "$d/classes.jar") ;;
    *)
      (mkdir -p "$target/classes" && cd "$target/classes" && jar xf "$d/classes.jar")
      [ -d "$d/res" ] && res_args+=(-S "$d/res")
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1) ;;
  esac
done

gen=$target/generated-sources/r
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$target/generated-res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets -J "$gen" -F "$target/resources.ap_" --extra-packages "$packages"
# the app's R is a source file whose ids res/values/public.xml pins
rm -f "$gen/com/wellania/htccprm/R.java"

# the key and certificate of the sign-in service's stand-in (stubs/sso), which the tests' JVM trusts
[ -f "$target/sso.p12" ] || keytool -genkeypair -keystore "$target/sso.p12" -storetype PKCS12 -storepass changeit \
  -alias sso -keyalg RSA -dname CN=sso.auth.example -ext SAN=dns:sso.auth.example -validity 3650 2>/dev/null

tools=$target/test-classes/com/android/tools
mkdir -p "$tools"
cat > "$tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.wellania.htccprm
PROPS

nosu=$target/path-without-su
rm -rf "$nosu" && mkdir -p "$nosu"
IFS=: read -ra dirs <<<"$PATH"
for dir in "${dirs[@]}"; do
  for f in "$dir"/*; do
    name=${f##*/}
    [ "$name" = su ] || [ -e "$nosu/$name" ] || ln -s "$f" "$nosu/$name"
  done
done
