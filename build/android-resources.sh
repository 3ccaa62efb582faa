#!/usr/bin/env bash
# Run by Maven (generate-sources). Puts the classes of the AAR dependencies on the class paths,
# links the app's and the AARs' resources with Debian's aapt v1 into target/resources.ap_ and
# compiles the libraries' R classes into target/classes.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
aars=$target/aar
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-r"

unpack() { # aar, classes dir
  local dir=$work/$(basename "$1" .aar)
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}

res_dirs=()
packages=()
for aar in "$aars"/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$work/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$aars"/test/*.aar; do
  [ -f "$aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# aapt v1 predates five forms that these AARs use: rewrite them.
macros=$(cat "$work"/*/res/values/values.xml | perl -ne 'print "$1\t$2\n" if /<macro name="([^"]+)">([^<]*)<\/macro>/')
find "$work" -path '*/res/*' -name '*.xml' -print0 | MACROS=$macros xargs -0 perl -0pi -e '
    BEGIN { %m = map { split /\t/ } split /\n/, $ENV{MACROS} }
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
    s/\@macro\/([\w.]+)/$m{$1}/g;
    s/<attr format="[^"]*" (name="android:[^"]+")/<attr $1/g;
    s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" name="$1">$2<\/item>/g;
    s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout[^/]*/};
  '

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
  -I "$aars/android-all-14.jar" --extra-packages "$extra" \
  -J "$target/generated-r" -F "$target/resources.ap_"
# The app's own R.java is committed with the ids that res/values/public.xml pins.
rm -f "$target/generated-r/jp/co/calsazo/quataren_sample_kotlin/R.java"
find "$target/generated-r" -name R.java > "$target/generated-r/sources.txt"
javac -J-Xmx2g -nowarn -encoding UTF-8 -d "$target/classes" @"$target/generated-r/sources.txt"
