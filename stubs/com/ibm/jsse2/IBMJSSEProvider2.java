/*
 * Stand-in for the platform's JSSE provider (com.ibm.jsse2.IBMJSSEProvider2), which this JDK does not have.
 * A plain provider with no services: the programs add it, and the JDK's own JSSE does the TLS work.
 */
package com.ibm.jsse2;

import java.security.Provider;

public class IBMJSSEProvider2 extends Provider {

    private static final long serialVersionUID = 1L;

    public IBMJSSEProvider2() {
        super("JSSEStandIn", "1.0", "Stand-in JSSE provider with no services");
    }
}
