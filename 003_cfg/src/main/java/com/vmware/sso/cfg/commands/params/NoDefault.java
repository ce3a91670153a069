package com.vmware.sso.cfg.commands.params;

/**
 * Instrument a parameter with this in order to denote that it doesn't have a default value.
 */
class NoDefault implements SupportsDefault<Void> {

    @Override
    public Void getDefault() {
        throw new UnsupportedOperationException();
    }

}
