/*
 * Base holder for an RSA modulus and exponent, with the private flag passed up to
 * AsymmetricKeyParameters; each subclass chooses which exponent it stores here.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

abstract class RsaKeyParameters extends AsymmetricKeyParameters {
    RsaKeyParameters(boolean isPrivate, BigInteger modulus, BigInteger exponent) {
        super(isPrivate);

        this.modulus = modulus;
        this.exponent = exponent;
    }

    BigInteger getModulus() {
        return modulus;
    }

    BigInteger getExponent() {
        return exponent;
    }

    private BigInteger modulus;
    private BigInteger exponent;
}
