#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom (exec-maven-plugin):
#   prepare: unpack the AARs, merge their classes, run aapt (R.java and the binary resources)
#   main:    kapt (Glide's processor), kotlinc with Kotlin Android Extensions, javac
#   test:    javac over the stand-in server (stubs/server) and src/test (Java: kotlinc trips on the Kotlin 2 metadata of the test libraries)
# Needs target/deps (dependency:copy-dependencies) and the class path files that the pom writes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; GEN=$T/generated-sources; KV=1.7.21
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
EXCLUDE=${EXCLUDE:-}   # source folders or files (from the repo root) that are not in the build yet

kotlinc() {
  java -Xss8m -Xmx2g -cp "$T/tools/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -jvm-target 17 -no-stdlib -no-reflect -Xskip-metadata-version-check -nowarn "$@" \
    -language-version 1.6 -XXLanguage:+UnitConversionsOnArbitraryExpressions -Xnullability-annotations=@android.annotation:ignore \
    -Xnullability-annotations=@android.support.annotation:ignore
}
sources() { # $1 = find pattern; the main source roots (the app and its stand-ins) less the excluded ones
  local args=(-path stubs/server -prune -o)
  for e in $EXCLUDE; do args+=(-path "$e" -prune -o); done
  find src/main/java stubs "${args[@]}" -name "$1" -print
}

case "$1" in
prepare)
  rm -rf $T/aars $T/aar-classes && mkdir -p $T/aars $T/aar-classes $GEN/r
  pkgs=(); res=()
  for a in $T/deps/*.aar; do
    d=$T/aars/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/aar-classes
    for l in "$d"/libs/*.jar; do [ -f "$l" ] && unzip -qo "$l" -d $T/aar-classes; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
  ( IFS=:; aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
      -I $FRAMEWORK --extra-packages "${pkgs[*]}" -J $GEN/r -F $T/resources.ap_ )
  rm -f $T/aar-classes/META-INF/*.kotlin_module   # newer Kotlin metadata that kotlinc 1.7 can't read
  rm -f $GEN/r/com/bratatro/citygroup/Manifest.java   # the project keeps its own Manifest class
  mkdir -p $T/test-classes/com/android/tools
  cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.bratatro.citygroup
P
  ;;
main)
  CP="$(cat $T/compile.cp):$T/aar-classes"
  rm -rf $GEN/kapt $T/kapt-stubs $T/kapt-classes && mkdir -p $GEN/kapt $T/kapt-stubs $T/kapt-classes $T/classes
  EXT=$T/plugins/kotlin-android-extensions-$KV.jar
  KAPT=$T/plugins/kotlin-annotation-processing-embeddable-$KV.jar
  GLIDEC=$(ls $T/apt/*.jar | paste -sd:)
  indexer=src/main/java/com/bumptech/glide/annotation/compiler
  KT=$(sources '*.kt'); JAVA=$(sources '*.java' | grep -v "^$indexer/" || true)
  P=plugin:org.jetbrains.kotlin.kapt3
  kotlinc -cp "$CP" -Xplugin="$KAPT" -P "$P:aptMode=stubsAndApt,$P:sources=$GEN/kapt,$P:classes=$T/kapt-classes,$P:stubs=$T/kapt-stubs,$P:apclasspath=${GLIDEC//:/,$P:apclasspath=},$P:correctErrorTypes=true" \
    -d $T/kapt-classes $KT $JAVA $(find $GEN/r -name '*.java')
  rm -rf "$GEN/kapt/com/bumptech/glide/annotation/compiler"   # one copy of the indexer: the project's
  kotlinc -cp "$CP" -Xplugin="$EXT" -P "plugin:org.jetbrains.kotlin.android:package=com.bratatro.citygroup" \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
    -d $T/classes $KT $JAVA $(find $GEN/r $GEN/kapt -name '*.java') src/main/java/com/bumptech
  javac -nowarn -encoding UTF-8 -proc:none -cp "$T/classes:$CP:$GLIDEC" -d $T/classes \
    $JAVA $(find $GEN/r $GEN/kapt $indexer -name '*.java')
  ;;
test)
  CP="$T/classes:$(cat $T/test.cp):$T/aar-classes"
  mkdir -p $T/test-classes $T/server-classes
  javac -nowarn -encoding UTF-8 -cp "$CP" -d $T/server-classes $(find stubs/server -name '*.java')
  CP="$CP:$T/server-classes"
  JAVA=$(find src/test -name '*.java')
  [ -z "$JAVA" ] || javac -nowarn -encoding UTF-8 -proc:none -cp "$T/test-classes:$CP" -d $T/test-classes $JAVA
  cp -r src/test/resources/. $T/test-classes/ 2>/dev/null || true
  ;;
esac
