// Stand-in for the device's AndroidKeyStore: a JCA provider whose KeyStore holds the AES keys that
// its KeyGenerator makes with the JDK's own, each kept by the alias of its KeyGenParameterSpec.
// Removing the lock screen invalidates every key for good, and its cipher then refuses them.
import android.app.KeyguardManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.CipherSpi;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

public class AndroidKeyStoreStandIn extends Provider {
  private static final Map<String, DeviceKey> KEYS = new ConcurrentHashMap<>();

  /** Made for each test's device, which starts with no keys. */
  public AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1", "Stand-in for the device's AndroidKeyStore");
    KEYS.clear();
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
    put("Cipher.AES/GCM/NoPadding", Crypt.class.getName());
  }

  /** The JDK's AES key, until the lock screen's removal invalidates it and hides its bytes. */
  private static class DeviceKey extends SecretKeySpec {
    private volatile boolean invalidated;

    DeviceKey(byte[] secret) {
      super(secret, "AES");
    }

    /**
     * Unlike a device's AndroidKeyStore key, whose getEncoded always gives null, this key shows
     * its bytes until it is invalidated.
     */
    @Override public String getFormat() { return invalidated ? null : super.getFormat(); }
    @Override public byte[] getEncoded() { return invalidated ? null : super.getEncoded(); }
  }

  /** Robolectric's lock screen, which invalidates the keys when it is removed. */
  @Implements(KeyguardManager.class)
  public static class LockScreen extends ShadowKeyguardManager {
    @Override
    public void setIsDeviceSecure(boolean secure) {
      // Every key is invalidated here. On a device, removing the secure lock screen invalidates
      // only keys bound to user authentication.
      if (!secure) KEYS.values().forEach(key -> key.invalidated = true);
      super.setIsDeviceSecure(secure);
    }
  }

  public static class Generator extends KeyGeneratorSpi {
    private String alias;

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      // Only the alias is read from the spec. Its purposes, key size and authentication rules,
      // which a device's keystore enforces, are ignored.
      alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException();
    }

    @Override
    protected void engineInit(int size, SecureRandom random) {
      throw new UnsupportedOperationException();
    }

    @Override
    protected SecretKey engineGenerateKey() {
      try {
        DeviceKey key = new DeviceKey(KeyGenerator.getInstance("AES").generateKey().getEncoded());
        KEYS.put(alias, key);
        return key;
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }
  }

  /** Takes only invalidated keys, which the JDK's own AES refuses as they show no bytes. */
  public static class Crypt extends CipherSpi {
    @Override
    protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
      // Every key is refused, so this cipher never encrypts or decrypts, unlike a device's, which
      // works with a valid key.
      throw new KeyPermanentlyInvalidatedException();
    }

    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidKeyException {
      throw new KeyPermanentlyInvalidatedException();
    }

    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException {
      throw new KeyPermanentlyInvalidatedException();
    }

    @Override protected void engineSetMode(String mode) {}
    @Override protected void engineSetPadding(String padding) {}
    @Override protected int engineGetBlockSize() { return 16; }
    @Override protected int engineGetOutputSize(int length) { return 0; }
    @Override protected byte[] engineGetIV() { return null; }
    @Override protected AlgorithmParameters engineGetParameters() { return null; }
    @Override protected byte[] engineUpdate(byte[] in, int offset, int length) { return null; }
    @Override protected int engineUpdate(byte[] in, int offset, int length, byte[] out, int at) { return 0; }
    @Override protected byte[] engineDoFinal(byte[] in, int offset, int length) { return null; }
    @Override protected int engineDoFinal(byte[] in, int offset, int length, byte[] out, int at) { return 0; }
  }

  public static class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }
}
