// Stand-in for the provider's own TLS RSA premaster secret parameters: the JDK's
// sun.security.internal.spec class, so that SunJCE's SunTls(12)RsaPremasterSecret key
// generators take it and do the work.
package ibm.security.internal.spec;

public class TlsRsaPremasterSecretParameterSpec
        extends sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec {

    public TlsRsaPremasterSecretParameterSpec(int major, int minor) {
        super(major << 8 | minor, major << 8 | minor);
    }

    public TlsRsaPremasterSecretParameterSpec(int major, int minor, byte[] encodedSecret) {
        super(major << 8 | minor, major << 8 | minor, encodedSecret);
    }
}
