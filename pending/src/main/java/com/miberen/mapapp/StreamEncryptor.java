/*
 * Builds one shared instance on first request, with an RsaCipher initialised once from a fixed
 * private key. encryptStream then copies an input stream to an output stream by passing 16-byte
 * buffers through that cipher one at a time. getInstance creates the key and the instance only
 * while instance is null and returns the same object afterwards. Both streams are closed when
 * encryptStream ends, whether it completes or throws.
 */
package com.miberen.mapapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Singleton that runs streams block by block through the RSA cipher.
 */
class StreamEncryptor {
    private RsaCipher engine;
    private static StreamEncryptor instance;

    StreamEncryptor(RsaPrivateKeyParameters params) {
        try {
            engine = new RsaCipher();
            // The engine receives false as its mode flag together with the private key; any
            // exception here is only printed and is not rethrown to getInstance.
            engine.init(false, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static StreamEncryptor getInstance() {
        if (instance == null) {
            RsaPrivateKeyParameters keyParameters = createPrivateKey();
            instance = new StreamEncryptor(keyParameters);
        }
        return instance;
    }

    /**
     * Creates the fixed private key.
     */
    private static RsaPrivateKeyParameters createPrivateKey() {
        return new RsaPrivateKeyParameters(new BigInteger("259477867430274581337978454488626938751"),
                new BigInteger("9223372036854775807"),
                new BigInteger("134384964845711125507090188211431860479"),
                new BigInteger("17589019049494638143"), new BigInteger("14752264847750552257"),
                new BigInteger("171511380979028979"), new BigInteger("9797499245056507327"),
                new BigInteger("10406242890144093010"));

    }

    void encryptStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[16]; //blocksize
            // The count returned by read is not kept, so every pass hands all 16 buffer bytes to
            // the cipher.
            while (in.read(buffer) != -1) {
                out.write(engine.encrypt(buffer, 0, 16));
            }
            out.flush();
        } catch (Throwable e) {
            if (in != null) in.close();
            if (out != null) out.close();
            throw e;
        }
        // The normal path closes both streams as well, so the caller hands ownership of them to
        // this method.
        in.close();
        out.close();
    }
}
