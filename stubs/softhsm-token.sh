#!/usr/bin/env bash
# Stand-in for the user's USB crypto token and its vendor PKCS#11 library: a SoftHSM2 software
# token (Debian's softhsm2) linked at the first library path that LinuxStore.init and
# MACStore.init try, so the program finds it with no setting of its own.
# The token "Security Test Token", user PIN 1234, holds two keys with certificates issued by
# "Security Test CA": "signer" (CN Token Signer, SERIALNUMBER = SHA-256 of PAN ABCDE1234F) and
# "nopan" (CN No PAN Signer, no SERIALNUMBER). Both are for signing (digitalSignature,
# nonRepudiation) with a class 2 policy; the signer is also written to
# /var/lib/softhsm/windows-my.p12 for the Windows store stand-in. Run as root; each run makes the
# token anew.
set -euo pipefail

LABEL="Security Test Token"
PIN=1234
PAN=ABCDE1234F
LIB=/usr/lib/softhsm/libsofthsm2.so

if ! command -v softhsm2-util >/dev/null || ! command -v pkcs11-tool >/dev/null || ! command -v openssl >/dev/null; then
  apt-get install -y softhsm2 opensc openssl
fi

# A token that only signs, as many smart cards do: with no digest on the token, Bouncy Castle
# hashes in software, and SoftHSM2 keeps its object handles across the signatures of one click.
mkdir -p /var/lib/softhsm/tokens
cat > /etc/softhsm/softhsm2.conf <<CONF
directories.tokendir = /var/lib/softhsm/tokens/
objectstore.backend = file
log.level = ERROR
slots.removable = false
slots.mechanisms = -CKM_MD5,CKM_SHA_1,CKM_SHA224,CKM_SHA256,CKM_SHA384,CKM_SHA512
CONF

softhsm2-util --delete-token --token "$LABEL" >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label "$LABEL" --pin "$PIN" --so-pin 12345678 >/dev/null

work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cd "$work"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Security Test CA/O=Security Test" \
  -keyout ca.key -out ca.pem 2>/dev/null
cat > leaf.ext <<EXT
keyUsage = critical, digitalSignature, nonRepudiation
certificatePolicies = 2.16.356.100.2.2
EXT

# add ID LABEL SUBJECT: a key on the token and its certificate, paired by ID.
add() {
  openssl req -new -newkey rsa:2048 -nodes -subj "$3" -keyout "$2.key" -out "$2.csr" 2>/dev/null
  openssl x509 -req -in "$2.csr" -CA ca.pem -CAkey ca.key -CAcreateserial -days 365 -sha256 \
    -extfile leaf.ext -outform DER -out "$2.der" 2>/dev/null
  softhsm2-util --import "$2.key" --token "$LABEL" --id "$1" --label "$2" --pin "$PIN" >/dev/null
  pkcs11-tool --module "$LIB" --token-label "$LABEL" --login --pin "$PIN" \
    --write-object "$2.der" --type cert --id "$1" --label "$2" >/dev/null
}
add 01 signer "/C=IN/serialNumber=$(printf %s "$PAN" | sha256sum | cut -d' ' -f1)/CN=Token Signer"
add 02 nopan "/C=IN/CN=No PAN Signer"
# The same signer as a PKCS#12 file (password = the PIN), for the Windows store stand-in.
openssl x509 -inform DER -in signer.der -out signer.pem
openssl pkcs12 -export -inkey signer.key -in signer.pem -name signer -passout "pass:$PIN" \
  -out /var/lib/softhsm/windows-my.p12

for path in /usr/lib/WatchData/eMudhra_3.4.3/lib/libwdpkcs_eMudhra_343.so \
            /usr/lib/WatchData/eMudhra_3.4.3/lib/libwdpkcs_eMudhra_343.dylib; do
  mkdir -p "$(dirname "$path")"
  ln -sf "$LIB" "$path"
done
echo "SoftHSM2 token \"$LABEL\" ready (PIN $PIN)"
