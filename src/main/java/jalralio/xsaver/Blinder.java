/*
 * Turns text into Base64 of its UTF-8 bytes XORed with a repeating key, and back again. Both
 * directions share xor, which undoes itself when given the same key.
 */
package jalralio.xsaver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Masks a text with a key: its bytes XOR the key, repeated, written in Base64.
 */
public class Blinder {

    public static String encryptToBase64String(String texto, byte[] key) {
        return Base64.getEncoder().encodeToString(xor(texto.getBytes(StandardCharsets.UTF_8), key));
    }

    public static String decryptBase64StringToString(String texto, byte[] key) {
        return new String(xor(Base64.getDecoder().decode(texto), key), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] datos, byte[] key) {
        byte[] resultado = new byte[datos.length];
        for (int i = 0; i < datos.length; i++) {
            // i % key.length repeats the key: with a 3-byte key, byte 4 uses key[1]. An empty key
            // throws ArithmeticException as soon as datos is non-empty.
            resultado[i] = (byte) (datos[i] ^ key[i % key.length]);
        }
        return resultado;
    }
}
