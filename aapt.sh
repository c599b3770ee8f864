#!/bin/sh
# 构建的资源一步（mvn 在 generate-sources 调用）：解开 AAR，把类放进 classes，
# 用 Debian 的 aapt v1 打包资源、生成各库的 R。应用自己的 R.java 已提交，id 由 res/values/public.xml 钉住。
set -e
t=target
res=""
pkgs=""
for kind in app test; do
    out=$t/classes
    [ $kind = test ] && out=$t/test-classes
    mkdir -p $out
    for a in $t/aar/$kind/*.aar; do
        [ -f "$a" ] || continue
        d=${a%.aar}
        rm -rf $d
        unzip -qo $a -d $d
        for j in $d/classes.jar $d/libs/*.jar; do
            [ -f $j ] && unzip -qo $j -d $out -x 'META-INF/*'
        done
        if [ $kind = app ] && [ -d $d/res ]; then
            res="$res -S $d/res"
            pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)"
        fi
    done
done
# aapt v1 不认 aapt2 的简写 <id name="x"/>
find $t/aar -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +

gen=$t/generated-sources/aapt
mkdir -p $gen $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res $res --extra-packages "${pkgs#:}" -J $gen -F $t/resources.ap_
rm -f $gen/cn/mellevex/mobile/R.java

# Robolectric 读它找到清单和资源包
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=cn.mellevex.mobile
EOF
