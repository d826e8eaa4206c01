#!/usr/bin/env bash
# Puts the AARs' classes on the class path (target/classes) and makes the R classes and the resource
# package (target/resources.ap_) that Robolectric reads, with Debian's aapt against the framework-res.apk
# given as $1 (API 29). Library res is linked too (trimmed of what API 29's aapt can't read), so that
# the R classes that library code reads at run time exist with ids that the resource package holds.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes $T/aar $T/libres $T/generated-sources/r
pkgs=com.google.android.material
for aar in $T/aars/*.aar; do
  n=$(basename "$aar" .aar)
  d=$T/aar/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    out=$T/classes; case $n in monitor-*) out=$T/test-classes;; esac
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $out
    if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
      cp -r "$d/res" $T/libres/$n
      find $T/libres/$n -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
      find $T/libres/$n -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"/d' {} +
      if [ "${n%%-1*}" = material ]; then  # past API 29's aapt: <macro>s (inlined), % dimens, ConstraintLayout (the time picker's layouts)
        rm -f $T/libres/$n/layout*/material_*timepicker*.xml $T/libres/$n/layout*/material_{radial_view_group,clockface_view,clock_period_toggle}*.xml
        perl -i -pe 'BEGIN { open F, "<", shift; %m = join("", <F>) =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g }
          s/^\s*<macro .*\n//; s/\@macro\/([\w.]+)/$m{$1}/g; s#<dimen name="([^"]+)">([\d.]+%)</dimen>#<item name="$1" type="dimen" format="fraction">$2</item>#' \
          $T/libres/$n/values/values.xml $(grep -rl '@macro/\|<macro \|%</dimen>' $T/libres/$n)
      fi
    fi
  fi
done
S=""
for d in $T/libres/*; do S="$S -S $d"; done
R=$T/generated-sources/r/com/vallaria/mobile/R.java
old=$([ -f $R ] && md5sum < $R || true)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r --output-text-symbols $T -M src/main/AndroidManifest.xml \
  -S src/main/res $S -A src/main/assets -I "$1" -F $T/resources.ap_
# javac inlines the ids: classes compiled against an older R are compiled again.
[ "$old" = "$(md5sum < $R)" ] || rm -rf $T/classes/com/vallaria
# Each library's R class: the symbols of its R.txt, with the values that the linked table gave them.
for d in $T/aar/*/; do
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  [ -s $d/R.txt ] && [ "$p" != androidx.viewpager ] || continue
  mkdir -p $T/generated-sources/r/${p//.//}
  awk -v pkg="$p" 'NR == FNR { k = $2 " " $3; sub(/^[^ ]+ [^ ]+ [^ ]+ /, ""); v[k] = $0; next }
    ($2 " " $3) in v { t[$2] = t[$2] "    public static " ($1 == "int[]" ? "int[]" : "int") " " $3 " = " v[$2 " " $3] ";\n" }
    END { print "package " pkg ";\npublic final class R {"; for (c in t) print "  public static final class " c " {\n" t[c] "  }"; print "}" }' \
    $T/R.txt $d/R.txt | sed 's/= { \(.*\) };/= { \1 };/' > $T/generated-sources/r/${p//.//}/R.java
done
# android:lStar (API 31) is dropped from ColorStateListItem for API 29's aapt; androidx reads it on API 31+: app lStar's index.
sed -i -E 's/^( *)public static int ColorStateListItem_lStar = ([0-9]+);$/&\n\1public static int ColorStateListItem_android_lStar = \2;/' $(grep -rl 'ColorStateListItem_lStar = ' $T/generated-sources/r/androidx)
