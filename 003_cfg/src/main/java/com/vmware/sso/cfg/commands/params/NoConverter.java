package com.vmware.sso.cfg.commands.params;

/**
 * Convenience allowing to instrument {@link Parameter} with optional converters.
 */
class NoConverter implements ValueConverter<Void>, ValuesConverter<Void> {

    @Override
    public Void convert(String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Void convert(String[] values) {
        throw new UnsupportedOperationException();
    }

}
