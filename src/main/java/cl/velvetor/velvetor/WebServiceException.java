/*
 * Checked exception that only passes its message up to Exception.
 */
package cl.velvetor.velvetor;

public class WebServiceException extends Exception {
    public WebServiceException(String message) {
        super(message);
    }
}
