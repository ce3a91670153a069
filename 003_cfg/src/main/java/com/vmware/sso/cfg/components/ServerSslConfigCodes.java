/*
 * Enumerates SSL configuration failure codes as a ReturnCode, each pairing a fixed status from 1
 * to 9 with its constant name as the symbolic form; no constant here uses status 0.
 */
package com.vmware.sso.cfg.components;

import com.vmware.sso.cfg.commands.api.ReturnCode;

public enum ServerSslConfigCodes implements ReturnCode {
    LoadKeyFileError(1),
    LoadChainFileError(2),
    EmptyKeyFile(3),
    EmptyChain(4),
    KeyFileContainsNonKey(5),
    ChainContainsNonCert(6),
    ChainNotAChain(7),
    KeyLeafMismatch(8),
    ChainNotTrusted(9);

    private final int status;

    ServerSslConfigCodes(int status) {
        this.status = status;
    }

    @Override
    public String getSymbolic() {
        // The symbolic form is the constant's name, since this enum does not override toString.
        return toString();
    }

    @Override
    public int getStatus() {
        return status;
    }
}
