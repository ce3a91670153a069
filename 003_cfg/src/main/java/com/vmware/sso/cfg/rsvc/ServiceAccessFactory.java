/*
 * Builds registration service providers for an endpoint URI in three ways: without credentials,
 * with a username and password, or with a private key and certificate.
 */
package com.vmware.sso.cfg.rsvc;

import com.vmware.vim.install.RegistrationServiceProvider;
import com.vmware.vim.install.exception.ClockSynchronizationException;
import com.vmware.vim.install.exception.ConnectionException;
import com.vmware.vim.install.exception.InvalidCredentialsException;
import com.vmware.vim.install.exception.RegistrationException;

import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface ServiceAccessFactory {
   /**
    * Anonymous access is scoped to the given tenant name, and no credentials are passed.
    */
   RegistrationServiceProvider createAnonymous(final URI endpoint, final String tenantName) throws ConnectionException, InvalidCredentialsException,
         ClockSynchronizationException, RegistrationException;

   /**
    * Authenticates as a user of the named system tenant by password.
    */
   RegistrationServiceProvider createUserAuthn(final URI endpoint, final String systemTenant, final String username, final String password)
         throws ConnectionException, InvalidCredentialsException, ClockSynchronizationException, RegistrationException;

   /**
    * Authenticates with the given private key and certificate; unlike the other two, this variant
    * takes no tenant name.
    */
   RegistrationServiceProvider createSolutionAuthn(final URI endpoint, final String username, final PrivateKey privateKey,
         final X509Certificate certificate) throws ConnectionException, InvalidCredentialsException,
         ClockSynchronizationException, RegistrationException;
}
