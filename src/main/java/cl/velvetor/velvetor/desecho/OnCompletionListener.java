package cl.velvetor.velvetor.desecho;

/**
 * Told by DesechoManager once it has marked or unmarked an animal, so the screen reloads it.
 */
public interface OnCompletionListener {
    void onCompletion();
}
