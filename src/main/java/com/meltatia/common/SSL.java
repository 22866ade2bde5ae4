/*
 * Loads a password-protected key store file and builds a TLS SSLContext whose key managers and
 * trust managers both read that store, so it supplies this side's key and the certificates it
 * trusts.
 */
package com.meltatia.common;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds an SSLContext whose key and trust managers both come from one key store.
 */
public class SSL {
    private KeyStore keyStore;
    private char[] password;

    public SSL loadKeyStore(File file, String password) throws Exception {
        // The one password opens both the store and its private keys; build reads these fields, so
        // loadKeyStore must be called first.
        this.password = password.toCharArray();
        // KeyStore.getInstance(File, char[]) works out the store type from the file contents.
        this.keyStore = KeyStore.getInstance(file, this.password);
        return this;
    }

    public SSLContext build() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);

        SSLContext ctx = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider use its default source.
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }
}
