/*
 * Callback with one method that receives an int position.
 */
package cl.velvetor.velvetor;

public interface OnDeleteClickListener {
    public void onDeleteListener(int position);
}
