// Stand-in for the provider's certificate algorithm checker: a PKIXCertPathChecker that hands
// each call on to the JDK's sun.security.provider.certpath.AlgorithmChecker.
package com.ibm.security.cert;

import java.security.AlgorithmConstraints;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.util.Collection;
import java.util.Set;

public final class AlgorithmChecker extends PKIXCertPathChecker {

    private final PKIXCertPathChecker checker;

    public AlgorithmChecker(AlgorithmConstraints constraints) {
        this.checker = new sun.security.provider.certpath.AlgorithmChecker(constraints, null);
    }

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
        checker.init(forward);
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return checker.isForwardCheckingSupported();
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return checker.getSupportedExtensions();
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts)
            throws CertPathValidatorException {
        checker.check(cert, unresolvedCritExts);
    }
}
