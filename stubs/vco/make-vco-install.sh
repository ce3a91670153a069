#!/bin/sh
# Stand-in for a vCenter Orchestrator 5.1 installation (not VMware's product): lays out, in the
# folder given, just what 001_certs reads - the InstallAnywhere registry naming version.txt, and
# the vCO key store app-server/conf/security/jssecacerts (JKS, password dunesdunes, key pair "dunes").
# Usage: make-vco-install.sh DIR   then run 001 with ProgramFiles="DIR/Program Files" -Dos.name=Windows
set -e
[ $# -eq 1 ] || { echo "usage: $0 DIR" >&2; exit 1; }
mkdir -p "$1"
root=$(cd "$1" && pwd)
vco="$root/Program Files/VMware/Infrastructure/Orchestrator"
mkdir -p "$root/Program Files/Zero G Registry" "$vco/app-server/conf/security"
echo "5.1.0" > "$vco/version.txt"
cat > "$root/Program Files/Zero G Registry/.com.zerog.registry.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<registry version="1.0">
  <products>
    <product name="vCenter Orchestrator" id="9f0b620b-1ee4-11b2-9710-b2a4ea0a4eb7" version="5.1.0.0" location="$vco">
      <components>
        <component ref_id="cc7a3bbd-1ee4-11b2-a417-fc7fd2c3b996" version="5.1.0.0" location="$vco/version.txt"/>
      </components>
    </product>
  </products>
  <components>
    <component id="cc7a3bbd-1ee4-11b2-a417-fc7fd2c3b996" version="5.1.0.0" location="$vco/version.txt"/>
  </components>
</registry>
XML
rm -f "$vco/app-server/conf/security/jssecacerts"
keytool -genkeypair -noprompt -alias dunes -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=$(hostname), O=VMware, C=US" -storetype JKS \
  -keystore "$vco/app-server/conf/security/jssecacerts" -storepass dunesdunes -keypass dunesdunes 2>/dev/null
echo "vCO stand-in laid out in $root (ProgramFiles=$root/Program Files)"
