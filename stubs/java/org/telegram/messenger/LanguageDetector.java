// Stand-in for the framework's language detector: the callback type that receives a detected language code.
package org.telegram.messenger;

public class LanguageDetector {
    public interface StringCallback {
        void run(String str);
    }
}
