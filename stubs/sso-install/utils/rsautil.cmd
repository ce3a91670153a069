#!/bin/sh
# Stand-in for RSA's rsautil of a vCenter SSO 5.1 Server installation (not RSA's tool), answering
#   rsautil -S manage-secrets -m <master password> -a list
#   rsautil -S configure-riat -a configure-ssl --master-password P --private-key-alias A
#           --keystore-file F --keystore-type T --keystore-password X
#           --truststore-file F --truststore-type T --truststore-password X
# The install's master password is kept as its SHA-256 in utils/rsautil.master. configure-ssl
# records the stores for Tomcat (conf/server.xml HTTPS connector) and for IMS (systemfields.properties).
here=$(cd "$(dirname "$0")" && pwd)
home=$(dirname "$here")
while [ $# -gt 1 ]; do
  case "$1" in
  -S) service=$2 ;;
  -a) action=$2 ;;
  -m|--master-password) master=$2 ;;
  --private-key-alias) alias=$2 ;;
  --keystore-file) ksfile=$2 ;;
  --keystore-type) kstype=$2 ;;
  --keystore-password) kspass=$2 ;;
  --truststore-file) tsfile=$2 ;;
  --truststore-type) tstype=$2 ;;
  --truststore-password) tspass=$2 ;;
  *) echo "Unknown option: $1"; exit 2 ;;
  esac
  shift 2
done
if [ "$(printf '%s' "$master" | sha256sum | cut -d' ' -f1)" != "$(cat "$here/rsautil.master")" ]; then
  echo "Error: invalid master password."
  exit 1
fi
case "$service $action" in
"manage-secrets list")
  echo "Secrets: ims.ssl.keystore.password, ims.ssl.truststore.password"
  ;;
"configure-riat configure-ssl")
  attr() { sed -i "s|$1=\"[^\"]*\"|$1=\"$2\"|" "$home/conf/server.xml"; }
  prop() { sed -i "s|^$1=.*|$1=$2|" "$home/webapps/ims/WEB-INF/classes/systemfields.properties"; }
  attr keystoreFile "$ksfile"; attr keystoreType "$kstype"; attr keystorePass "$kspass"
  attr truststoreFile "$tsfile"; attr truststoreType "$tstype"; attr truststorePass "$tspass"
  prop ims.ssl.key.alias "$alias"
  prop ims.ssl.keystore.file "$ksfile"; prop ims.ssl.keystore.type "$kstype"; prop ims.ssl.keystore.password "$kspass"
  prop ims.ssl.truststore.file "$tsfile"; prop ims.ssl.truststore.type "$tstype"; prop ims.ssl.truststore.password "$tspass"
  echo "SSL configuration updated."
  ;;
*)
  echo "Unsupported: -S $service -a $action"; exit 2 ;;
esac
