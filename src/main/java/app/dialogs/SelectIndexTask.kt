/*
 * A Runnable that DirectoryNavigatorView posts so the spinner selection is applied later on the
 * view's message queue.
 */
package app.dialogs

internal class SelectIndexTask(val navigator: DirectoryNavigatorView, val index: Int) :
    Runnable {
    override fun run() {
        navigator.setSpinnerSelection(index)
    }
}
