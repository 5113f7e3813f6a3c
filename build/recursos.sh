#!/usr/bin/env bash
# Lo llama Maven en generate-sources, después de copiar los AAR a target/aar:
# 1. pone las clases de cada AAR (classes.jar y libs/*.jar) en target/classes;
# 2. compila con aapt los recursos de la app junto con los de cada AAR: R.java y target/recursos.ap_;
# 3. escribe test_config.properties para que Robolectric lea ese apk de recursos.
set -euo pipefail
raiz=$(cd "$(dirname "$0")/.." && pwd)
destino="$raiz/target"
marco=/usr/share/android-framework-res/framework-res.apk
[ -f "$marco" ] || { echo "Falta $marco: apt-get install aapt android-framework-res" >&2; exit 1; }

mkdir -p "$destino/classes" "$destino/generated-sources/r" "$destino/aar-desempacados"
recursos=(-S "$raiz/src/main/res")
paquetes=()
for aar in "$destino"/aar/*.aar; do
  nombre=$(basename "$aar" .aar)
  dir="$destino/aar-desempacados/$nombre"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$destino/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    recursos+=(-S "$dir/res")
    paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# META-INF de los jar (manifiestos, versiones) no es parte de las clases
rm -rf "$destino/classes/META-INF"

extras=$(IFS=:; echo "${paquetes[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$raiz/src/main/AndroidManifest.xml" "${recursos[@]}" -A "$raiz/src/main/assets" \
  -I "$marco" -J "$destino/generated-sources/r" -F "$destino/recursos.ap_" \
  --extra-packages "$extras"

mkdir -p "$destino/classes/com/android/tools"
echo "android_resource_apk=$destino/recursos.ap_" > "$destino/classes/com/android/tools/test_config.properties"
