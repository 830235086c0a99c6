/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.encrypt;

public class EncrypterFactory {

    public static Encrypter getAesEncrypter() {
        return new Encrypter();
    }
}
