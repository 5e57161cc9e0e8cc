/*
 * Shows a single-choice list of clients in an AlertDialog as soon as it is constructed, and passes
 * the chosen client to the callback when OK is pressed. Tapping a row or its radio button stores
 * it in selectedClient, enables OK and rebinds every row so that only the matching row is checked.
 * Setting clients while the dialog is open redraws the list, or closes the dialog if the new list
 * is empty.
 */
package app.picker

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinodex.app.R
import app.pairing.ClientEndpoint
import app.util2.buildDialog
import app.util2.inflate2

private typealias OnClientSelected<T> = (T) -> Unit

class ClientPickerDialog<T : ClientEndpoint>(context: Context, clients: List<T>, onClientSelected: OnClientSelected<T>) {

  private val adapter = ClientAdapter()

  // Updates are ignored once the dialog has been closed.
  var clients = clients
    set(value) {
      if (dialog.isShowing) {
        field = value

        if (value.isEmpty()) {
          dialog.dismiss()
        } else {
          // OK is disabled first because the rebind that follows turns it back on only if
          // selectedClient is equal to an item in the new list.
          setPositiveEnabled(false)
          adapter.notifyDataSetChanged()
        }
      }
    }

  private val dialog: AlertDialog
  private var selectedClient: T? = null

  private fun setPositiveEnabled(b: Boolean) {
    val button: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
    button.isEnabled = b
  }

  private inner class ClientAdapter : RecyclerView.Adapter<ClientAdapter.ClientViewHolder>() {

    override fun onBindViewHolder(holder: ClientViewHolder, position: Int) = holder.bind(clients[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
      ClientViewHolder(parent.context.inflate2(R.layout.item_client, parent, false))

    override fun getItemCount() = clients.size

    inner class ClientViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

      var client: T? = null
        private set

      private val radioButton: RadioButton = itemView.findViewById<RadioButton>(R.id.radio)!!

      fun bind(client: T?) {
        this.client = client
        // Uses equals, so a new list holding an equal object keeps the selection.
        val selected = (client == selectedClient)
        // Lowercase the name, then capitalize its first letter.
        val name = client?.let {
          var value = it.name?.lowercase().orEmpty()
          // For example, "bOB" becomes "bob" and then "Bob". A name starting with a digit keeps
          // the digit unchanged.
          if (value.isNotEmpty() && value[0].isLowerCase()) {
            value = value[0].uppercaseChar() + value.substring(1)
          }
          value
        }.orEmpty()
        radioButton.text = name
        radioButton.isChecked = selected
        if (selected) {
          setPositiveEnabled(true)
        }
      }

      init {
        fun onSelect(view: View) {
          setPositiveEnabled(true)
          selectedClient = client
          // Rebinding all rows unchecks the row that was selected before.
          this@ClientAdapter.notifyDataSetChanged()
        }
        itemView.setOnClickListener { onSelect(it) }
        radioButton.setOnClickListener { onSelect(it) }
      }
    }
  }

  private val view: View

  init {
    view = context.inflate2(R.layout.dialog_client_picker)
    view.findViewById<RecyclerView>(R.id.client_list)!!.apply {
      setHasFixedSize(true)
      layoutManager = LinearLayoutManager(context)
      adapter = this@ClientPickerDialog.adapter
    }

    dialog = context.buildDialog {
      setTitle(R.string.select_client)
      setView(view)

      setPositiveButton(R.string.ok) { _, _ ->
        val client = selectedClient ?: return@setPositiveButton
        onClientSelected(client)
      }
      setNegativeButton(R.string.cancel, null)
    }

    // getButton returns null until the dialog is shown, so OK can only be disabled after this
    // call.
    dialog.show()
    setPositiveEnabled(false)
  }
}
