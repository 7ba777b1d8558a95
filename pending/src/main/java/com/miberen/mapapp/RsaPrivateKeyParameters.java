/*
 * Private RSA key that keeps the modulus and private exponent in the base class, and keeps the
 * public exponent and the values p, q, dP, dQ and qInv in its own fields.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

class RsaPrivateKeyParameters extends RsaKeyParameters {
    RsaPrivateKeyParameters(
            BigInteger modulus,
            BigInteger publicExponent,
            BigInteger privateExponent,
            BigInteger p,
            BigInteger q,
            BigInteger dP,
            BigInteger dQ,
            BigInteger qInv) {
        // The private exponent goes into the base class, so getExponent() returns it rather than
        // the public exponent, and the private flag is always true.
        super(true, modulus, privateExponent);

        this.publicExponent = publicExponent;
        this.p = p;
        this.q = q;
        this.dP = dP;
        this.dQ = dQ;
        this.qInv = qInv;
    }

    BigInteger getP() {
        return p;
    }

    BigInteger getQ() {
        return q;
    }

    BigInteger getDP() {
        return dP;
    }

    BigInteger getDQ() {
        return dQ;
    }

    BigInteger getQInv() {
        return qInv;
    }
    private BigInteger publicExponent;
    private BigInteger p;
    private BigInteger q;
    private BigInteger dP;
    private BigInteger dQ;
    private BigInteger qInv;

}
