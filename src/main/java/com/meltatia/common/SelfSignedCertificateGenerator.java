/*
 * Generates, at each call, a fresh 2048-bit RSA key pair and a self-signed X.509 v3 certificate
 * through Bouncy Castle, and stores both in a new in-memory PKCS12 store. The host name from the
 * bootstrap's properties is both the certificate's subject and issuer and the alias of the key
 * entry. No state is kept between calls apart from the bootstrap reference.
 */
package com.meltatia.common;

import com.meltatia.boot.Bootstrap;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.Callable;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes a key store holding an RSA key and a self-signed certificate for the bootstrap's host,
 * both under one alias and protected by PASSWORD.
 */
public class SelfSignedCertificateGenerator implements Callable<KeyStore> {
    public static final String PASSWORD = "changeit";
    private Bootstrap bootstrap;

    public void setBootstrap(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public KeyStore call() throws Exception {
        // setBootstrap must run before call, since the host is read through the bootstrap's
        // properties.
        String host = bootstrap.props().CLOUD_APP_HOST.get();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();

        // Subject and issuer are the same name, which is what makes the certificate self-signed;
        // example: host localhost gives CN=localhost.
        X500Name name = new X500Name("CN=" + host);
        Instant now = Instant.now();
        // The serial is the current epoch millisecond, so certificates made in the same
        // millisecond share a serial. Validity runs from one day before now to 365 days after, so
        // a peer whose clock is up to a day behind still sees it as valid.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.toEpochMilli()),
                Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(Duration.ofDays(365))), name, pair.getPublic());
        // Signs with the pair's own private key using SHA256withRSA, then converts the Bouncy
        // Castle holder into a JCA X509Certificate.
        X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) creates the store empty in memory; nothing is written to disk here.
        keyStore.load(null, null);
        // The chain holds only the one self-signed certificate.
        keyStore.setKeyEntry(host, pair.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { cert });
        return keyStore;
    }
}
