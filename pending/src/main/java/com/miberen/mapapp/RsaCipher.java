package com.miberen.mapapp;

import java.math.BigInteger;

/**
 * Wrapper around the RSA engine.
 **/
class RsaCipher {
    /**
     * Initializes the engine, creating it on first use.
     *
     * @param forEncryption mode flag passed to the engine
     * @param param         the key parameters
     */
    void init(boolean forEncryption, RsaPrivateKeyParameters param) {
        if (engine == null) engine = new RsaEngine();
        engine.init(forEncryption, param);
    }

    /**
     * Processes a slice of the given array with the RSA engine.
     *
     * @param in       byte array containing the input bytes
     * @param inOff    the start of the slice in the array
     * @param inLength the number of bytes to process
     */
    byte[] encrypt(byte[] in, int inOff, int inLength) {
        if (engine == null) throw new IllegalStateException("RSA engine not initialised");

        BigInteger _in = engine.convertInput(in, inOff, inLength);
        BigInteger res = engine.processBlock(_in);
        return engine.convertOutput(res);
    }

    private RsaEngine engine;
}
