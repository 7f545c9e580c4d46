#!/usr/bin/env bash
# Builds the stand-in of the data masking application (masking-app/ beside this script) into
# data-masking-1.0-SNAPSHOT.jar and lays out, in the folder given, an installed home (app/) and a
# release zip (release.zip) to try the upgrade tool on.
set -euo pipefail
dir=${1:?usage: make-layout.sh <folder>}
stubs=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
jar_name=data-masking-1.0-SNAPSHOT.jar
mkdir -p "$dir/build" "$dir/app/conf" "$dir/release/conf"
javac --release 8 -d "$dir/build" "$stubs/masking-app/com/valnetra/masking/MaskingApp.java"
jar cfe "$dir/app/$jar_name" com.valnetra.masking.MaskingApp -C "$dir/build" .
cp "$dir/app/$jar_name" "$dir/release/$jar_name"

cat > "$dir/app/conf/application.yml" <<'YAML'
# Installed configuration
server:
  port: 9090 # set at this site
  legacyOption: true
datasources:
  - name: main
    url: jdbc:db2://localhost:50000/MASK
YAML

cat > "$dir/release/conf/application.yml" <<'YAML'
# Release template
server:
  port: 8080
  threads: 8
datasources:
- name: main
  url: jdbc:db2://localhost:50000/SAMPLE
- name: audit
  url: jdbc:db2://localhost:50000/AUDIT
YAML

rm -f "$dir/release.zip"
(cd "$dir/release" && jar cfM "$dir/release.zip" .)
rm -rf "$dir/build" "$dir/release"
echo "Installed home: $dir/app"
echo "Release zip:    $dir/release.zip"
