#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator, headless, on the module's stand-ins in stubs/.
# Standard input stays the modem's console: sms <number> <text> | in <pin> <0|1> | adc <channel> <value>
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
home="$PWD/run"
files="$home/.microemulator/filesystem/A:"
mkdir -p "$files"
for f in app.config io.config; do
	[ -e "$files/$f" ] || cp "src/main/config/$f" "$files/"
done
exec java -Djava.awt.headless=true -Duser.home="$home" -cp "target/classes:$(cat target/classpath.txt)" \
	org.microemu.app.Headless --rms memory --appclassloader system \
	--impl org.microemu.cldc.file.FileSystem --impl gprs.Bearer --propertiesjad Modem.jad Modem.MainThread
