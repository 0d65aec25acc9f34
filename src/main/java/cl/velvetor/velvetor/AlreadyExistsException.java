/*
 * Checked exception that only passes its message up to Exception.
 */
package cl.velvetor.velvetor;

public class AlreadyExistsException extends Exception {
    public AlreadyExistsException(String message) {
        super(message);
    }
}
