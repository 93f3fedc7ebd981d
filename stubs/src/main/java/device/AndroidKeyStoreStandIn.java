/*
 * Stands in for the device's "AndroidKeyStore" JCA provider (the platform's hardware-backed key
 * store), which a JVM host lacks: an in-memory key store of the same name. The tests install it,
 * as the device has it, before the account library asks for it.
 */
package device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private AndroidKeyStoreStandIn() {
        super(NAME, 1.0, "in-memory stand-in for the device key store");
        put("KeyStore." + NAME, Spi.class.getName());
    }

    /** Adds the provider, once per JVM. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    /** The store's entries, kept in a PKCS12 key store in memory for the JVM's life. */
    public static final class Spi extends KeyStoreSpi {
        private static KeyStore store;

        private static synchronized KeyStore store() {
            if (store == null) {
                try {
                    store = KeyStore.getInstance("PKCS12");
                    store.load(null, null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return store;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            try {
                return store().getKey(alias, password);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> store().getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> store().getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> store().getCreationDate(alias));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            store().setKeyEntry(alias, key, password, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            store().setKeyEntry(alias, key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            store().setCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            store().deleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(() -> store().aliases());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> store().containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(() -> store().size());
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> store().isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> store().isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> store().getCertificateAlias(cert));
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
        }

        private interface StoreCall<T> {
            T run() throws KeyStoreException;
        }

        private static <T> T call(StoreCall<T> call) {
            try {
                return call.run();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
