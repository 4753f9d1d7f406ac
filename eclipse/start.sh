#!/usr/bin/env bash
# Starts the Eclipse IDE workbench with the Understand plug-in, from the bundles that the build
# (mvn package) put in eclipse/target/plugins and Debian's batik bundles (libbatik-java), with the
# engine stand-in of stubs/target on java.library.path and its und on PATH.
#   eclipse/start.sh <workspace folder>           the IDE
#   eclipse/start.sh --test <workspace folder>    the plug-in's tests, in the same workbench
# JAVA_HOME must be a Java 21 or newer.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
application=org.eclipse.ui.ide.workbench
configuration=$here/target/configuration
extra=()
if [ "${1:-}" = --test ]; then
  shift
  application=com.cyleto.understand.plugin.tests
  configuration=$here/target/configuration-test
  extra=("$here"/../com.cyleto.understand.plugin/target/com.cyleto.understand.plugin-*-tests.jar)
fi
workspace=${1:?usage: eclipse/start.sh [--test] <workspace folder>}
plugins=$here/target/plugins
stubs=$(cd "$here/../stubs/target" && pwd)

bundles=
for jar in "$plugins"/*.jar /usr/share/java/batik-{css,util,i18n,gui-util}.jar "${extra[@]}"; do
  case $(basename "$jar") in
    org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue ;;
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) start=@2:start ;;
    org.eclipse.core.runtime-*) start=@start ;;
    *) start= ;;
  esac
  bundles+=${bundles:+,}reference:file:$jar$start
done
mkdir -p "$configuration"
rm -rf "$configuration"/org.eclipse.*
cat > "$configuration/config.ini" <<EOT
osgi.framework=file:$(ls "$plugins"/org.eclipse.osgi-*.jar)
osgi.bundles.defaultStartLevel=4
osgi.configuration.cascaded=false
eclipse.ignoreApp=false
osgi.bundles=$bundles
EOT
export PATH=$stubs:$PATH
exec "$JAVA_HOME/bin/java" --enable-native-access=ALL-UNNAMED -Djava.library.path="$stubs" -jar "$plugins"/org.eclipse.equinox.launcher-*.jar \
  -configuration "$configuration" -data "$workspace" -consoleLog -application "$application"
