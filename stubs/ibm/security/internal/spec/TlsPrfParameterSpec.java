// Stand-in for the provider's own TLS PRF parameters: the JDK's sun.security.internal.spec
// class, so that SunJCE's SunTlsPrf and SunTls12Prf key generators take it and do the work.
package ibm.security.internal.spec;

import javax.crypto.SecretKey;

public class TlsPrfParameterSpec extends sun.security.internal.spec.TlsPrfParameterSpec {

    public TlsPrfParameterSpec(SecretKey secret, String label, byte[] seed, int outputLength,
            String prfHash, int prfHashLength, int prfBlockSize) {
        super(secret, label, seed, outputLength, prfHash, prfHashLength, prfBlockSize);
    }
}
