/*
 * Checked exception that only passes its message up to Exception.
 */
package cl.velvetor.velvetor;

public class NotFoundException extends Exception {
    public NotFoundException(String message) {
        super(message);
    }
}
