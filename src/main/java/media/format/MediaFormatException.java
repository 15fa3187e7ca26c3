/*
 * Unchecked exception carrying a message, thrown when a media format fails validation.
 */
package media.format;

public class MediaFormatException extends RuntimeException {
    public MediaFormatException(String message) {
        super(message);
    }
}
