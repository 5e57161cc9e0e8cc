package listener;

/**
 * Told the index of the item the user picked.
 */
public interface ItemSelectListener {
    void onItemSelected(int index);
}
