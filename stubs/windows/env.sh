# Source this file from the project's root (". stubs/windows/env.sh") before starting the programs or
# the tests: it gives them the Windows stand-ins of this folder. It puts cmd.exe and regedit on PATH,
# sets %SystemRoot% and %TEMP% into a folder of their own (WEBVPN_WINDOWS, by default
# /tmp/webvpn_windows), gives every JVM a trust store that adds the web server stand-in's certificate
# to the JDK's, places javaw.exe at "<java.home>\bin\javaw.exe", and makes NetSurf the browser for http and
# https in a config folder of its own (XDG_CONFIG_HOME), which Desktop.browse reaches inside a D-Bus session.
webvpn_stubs="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
export PATH="$webvpn_stubs:$PATH"
export WEBVPN_WINDOWS="${WEBVPN_WINDOWS:-/tmp/webvpn_windows}"
export SystemRoot="$WEBVPN_WINDOWS/windows" TEMP="$WEBVPN_WINDOWS/temp"
mkdir -p "$WEBVPN_WINDOWS"
unset JAVA_TOOL_OPTIONS
webvpn_java_home="$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')"
if [ ! -f "$WEBVPN_WINDOWS/cacerts" ]; then
	cp "$webvpn_java_home/lib/security/cacerts" "$WEBVPN_WINDOWS/cacerts"
	keytool -exportcert -rfc -alias webvpn -keystore "$webvpn_stubs/../webvpn_server.p12" -storepass webvpn_stub > "$WEBVPN_WINDOWS/webvpn_server.crt"
	keytool -importcert -noprompt -alias webvpn_server -file "$WEBVPN_WINDOWS/webvpn_server.crt" -keystore "$WEBVPN_WINDOWS/cacerts" -storepass changeit > /dev/null 2>&1
fi
export JAVA_TOOL_OPTIONS="-Djavax.net.ssl.trustStore=$WEBVPN_WINDOWS/cacerts -Djavax.net.ssl.trustStorePassword=changeit"
install -m 755 "$webvpn_stubs/javaw.exe" "$webvpn_java_home\\bin\\javaw.exe"
export XDG_CONFIG_HOME="$WEBVPN_WINDOWS/config"
gio mime x-scheme-handler/http netsurf-gtk.desktop > /dev/null
gio mime x-scheme-handler/https netsurf-gtk.desktop > /dev/null
