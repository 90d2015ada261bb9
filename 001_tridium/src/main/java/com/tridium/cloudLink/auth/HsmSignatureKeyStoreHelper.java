package com.tridium.cloudLink.auth;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.baja.nre.security.HsmManager;

/**
 * The {@code IKeyStoreHelper} implementation for hardware security manager availability.
 *
 */
public class HsmSignatureKeyStoreHelper implements IKeyStoreHelper
{

    /**
     * Create an HsmSignatureKeyStoreHelper.
     * @param keyStore {@code KeyStore} instance from the HSM.
     * @param signatureSupplier A {@code Signature} instance is needed by this class to generate a signature.
     *                          Ensure that the {@code Signature} passed here supports the HSM.
     * @throws Exception When there is a problem accessing the KeyStore data.
     * @see HsmManager#hasHsmEngine
     */
    public HsmSignatureKeyStoreHelper(KeyStore keyStore, Supplier<Signature> signatureSupplier) throws Exception
    {
        this.keyStore = keyStore;
        this.signatureSupplier = signatureSupplier;

        // The public key is read once, here. KeyStore.getKey returns null for an unknown alias, so
        // getPublicKey can return null.
        publicKey = (PublicKey) keyStore.getKey(HSM_PUBLIC_KEY_ALIAS, null);
    }

    @Override
    public PublicKey getPublicKey()
    {
        return publicKey;
    }

    @Override
    public void deleteKeyEntry()
        throws Exception
    {
        // HSM key pairs are never deleted; this only logs.
        log.config("Deleting a hardware security manager key pair is not supported");
    }

    @Override
    public byte[] sign(byte[] contentToSign)
        throws Exception
    {
        // A fresh Signature is initialized with the HSM private key for every call.
        log.fine("Signing content with the hardware security manager private key");
        Signature signature = signatureSupplier.get();
        // The private key is looked up on every call, and the Signature comes fresh from the
        // supplier, so no signing state carries over between calls.
        signature.initSign( (PrivateKey)keyStore.getKey(HSM_PRIVATE_KEY_ALIAS, null));
        signature.update(contentToSign);
        return signature.sign();
    }

    /**
     * Check if hardware security components are available.
     * @param hsmManager The instance to use to check.
     * @param keyStoreSupplier An {@code Optional} {@code KeyStore} instance to return based on hardware support. In cases
     *                         where hardware support is enabled, the returned KeyStore simply must be of type "NiagaraHsm".
     * @return Optional with the {@code KeyStore} instance if hardware support is indicated by Niagara to be enabled, else empty() Optional.
     * @throws KeyStoreException When unable to use the HSM KeyStore via HSMManager.
     * @throws CertificateException When unable to use the HSM KeyStore via HSMManager.
     * @throws IOException When unable to use the HSM KeyStore via HSMManager.
     * @throws NoSuchAlgorithmException When unable to use the HSM KeyStore via HSMManager.
     */
    public static Optional<KeyStore> getHsmKeyStore(HsmManager hsmManager, Supplier<KeyStore> keyStoreSupplier)
            throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException
    {
        // Null arguments fail here, before the HSM is queried.
        Objects.requireNonNull(hsmManager);
        Objects.requireNonNull(keyStoreSupplier);

        Optional<KeyStore> keyStore;
        // Check if the Niagara HSM is enabled and ready!
        if (hsmManager.hasHsmEngine())
        {
            KeyStore tempStore = keyStoreSupplier.get();
            // A KeyStore must be loaded before getKey and similar calls, or they throw
            // KeyStoreException. The HSM store takes no stream or password.
            tempStore.load(null, null);
            keyStore = Optional.of(tempStore);
            // Only the engine check gates this path. The aliases below are not probed here.
            log.fine("Hardware security module support verified.");
        }
        else
        {
            keyStore = Optional.empty();
            log.fine("No hardware security module support.");
        }
        return keyStore;
    }

    protected static final Logger log = Logger.getLogger("cloudLink.auth.key");

    /**
     * Key store type the supplier is expected to return when hardware support is enabled.
     */
    public static final String HSM_NAME = "NiagaraHsm";
    /**
     * Fixed aliases read by the constructor and by sign. The store is expected to hold a key under
     * each.
     */
    public static final String HSM_PUBLIC_KEY_ALIAS = "public_0";
    public static final String HSM_PRIVATE_KEY_ALIAS = "private_0";
    protected KeyStore keyStore;
    protected Supplier<Signature> signatureSupplier;
    protected PublicKey publicKey;
}
