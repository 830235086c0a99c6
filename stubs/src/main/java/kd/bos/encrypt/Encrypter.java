/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.encrypt;

/** Encrypts and decrypts text; the stand-in leaves the text as it is. */
public class Encrypter {

    public String encrypt(String value) {
        return value;
    }

    public String decrypt(String value) {
        return value;
    }
}
