/*
 * Lets the user browse to a writable folder. A spinner lists the storage locations from
 * StorageLocations, a list shows the subfolders of the current folder, and a header shows the
 * folder's path with its last segment in bold. All navigation funnels into showFolder: spinner
 * choices, list clicks, the new-folder dialog, the parent button, setCurrentFolder and onFinished.
 * showFolder checks writability, can sync the spinner index, then replaces the FolderAdapter,
 * whose folder is the current folder. selectedIndex is shared by the spinner listener and
 * showFolder so that selections made from code are not handled again as user choices.
 */
package app.dialogs

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.format.Formatter
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.ads.request.InfoHash
import app.ads.request.MediaType2
import app.ads.request.StorageLocations
import app.base.AppResourceIds
import app.base.LayoutIds
import app.base.ResourceIds2
import app.service.ServiceCallbackHelpers
import app.util2.DownloadFolders
import app.util2.inflate2
import app.util2.showEditTextDialog
import com.brinodex.app.service.CoreService
import com.brinodex.app.service.CoreServiceCallback
import com.brinodex.app.service.CoreServiceHandle
import java.io.File
import java.io.FileFilter

/**
 * The only constructor takes an activity, so the view cannot be inflated from XML; the lint check
 * for that is suppressed.
 */
@SuppressLint("ViewConstructor")
class DirectoryNavigatorView(main: AppCompatActivity) : LinearLayout(main, null, 0), CoreServiceCallback {
    /**
     * Stays null until the first successful showFolder; while it is null, currentFolder is null
     * and the new-folder and parent buttons do nothing.
     */
    private var folderAdapter: FolderAdapter? = null
    private val dropdownAdapter = DropdownAdapter()
    /**
     * -1 means no storage location is chosen yet; in that state showFolder accepts a folder in any
     * location.
     */
    private var selectedIndex = -1

    private val spinnerListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Skips positions already recorded, including the one showFolder sets just before
            // posting SelectIndexTask, so that a selection made from code does not reopen the
            // location's root.
            if (selectedIndex != position) {
                selectedIndex = position
                val item = getNavItem(position)
                if (item != null) {
                    // Passes false because the location root needs no spinner sync; selectedIndex
                    // was already set above.
                    showFolder(item.dir, false)
                }
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    private val folderClickListener =
        AdapterView.OnItemClickListener { parent, view, position, id ->
            onFolderItemClicked(parent, view, position, id)
        }

    private val navSpinner: Spinner
    private val navFolder: TextView
    private val folderList: ListView

    init {
        context.inflate2(LayoutIds.directory_navigator, this)
        navSpinner = findViewById<Spinner>(ResourceIds2.nav_spinner)!!
        navFolder = findViewById<TextView>(ResourceIds2.nav_folder)!!
        folderList = findViewById<ListView>(ResourceIds2.folder_list)!!
        navSpinner.adapter = dropdownAdapter
        navSpinner.onItemSelectedListener = spinnerListener
        folderList.onItemClickListener = folderClickListener
        findViewById<ImageButton>(ResourceIds2.new_folder)!!.setOnClickListener { view -> onNewFolderClicked(view) }
        findViewById<ImageButton>(ResourceIds2.nav_up)!!.setOnClickListener { view -> onParentClicked(view) }
    }

    private fun onFolderItemClicked(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val file: File? =
            folderAdapter?.getItem(position) as File?
        if (file != null) {
            // A subfolder stays inside the same storage location, so the spinner is left alone.
            showFolder(file, false)
        }
    }

    /**
     * Clearing selectedIndex first lets showFolder accept whichever location holds the file,
     * instead of rejecting it as outside the old one. notifyDataSetChanged redraws the dropdown
     * rows, including their free-space values.
     */
    private fun resetSelectionAndOpen(file: File?) {
        selectedIndex = -1
        dropdownAdapter.notifyDataSetChanged()
        showFolder(file, true)
    }

    private fun onNewFolderClicked(view: View?) {
        showNewFolderDialog()
    }

    private fun onParentClicked(view: View?) {
        openParentFolder()
    }

    private fun getNavItem(i: Int): StorageLocations.StorageLocation? {
        return StorageLocations.getLocation(i)
    }

    private fun getNavItemCount(): Int {
        return StorageLocations.count()
    }

    /**
     * The parent is the folder of the adapter captured when the dialog opens. A failed mkdir is
     * ignored: the missing path is not a directory, so showFolder falls back to its parent, which
     * is the folder that was already shown.
     */
    private fun showNewFolderDialog() {
        val adapter = folderAdapter
        if (adapter != null) {
            context.showEditTextDialog(
                AppResourceIds.new_folder_title,
                AppResourceIds.new_folder_hint,
                1,
                0,
                null,
                true
            ) { name ->
                val folder = File(adapter.folder, name)
                try {
                    if (!folder.exists()) {
                        folder.mkdir()
                    }
                } catch (ignored: Exception) {}
                showFolder(folder, false)
            }
        }
    }

    private fun openParentFolder() {
        val adapter = folderAdapter
        if (adapter != null) {
            // Passes true, so a parent outside the selected location is rejected. For example, the
            // parent of a location root gets index -1, a toast is shown and the current folder
            // stays.
            showFolder(adapter.folder.parentFile, true)
        }
    }

    /**
     * The order matters: the writability check, then the spinner check, and only then the adapter
     * swap. A rejection therefore leaves the shown folder and list untouched.
     */
    private fun showFolder(folder: File?, updateSpinner: Boolean) {
        // A file path, or a path that does not exist, is replaced by its parent. For example,
        // /a/b/x.txt opens /a/b.
        val dir = if (folder != null && !folder.isDirectory) folder.parentFile else folder
        val resolved = dir ?: File("")

        if (!StorageLocations.isWritable(dir)) {
            Toast.makeText(
                context,
                context.getString(AppResourceIds.folder_not_writable, resolved.absolutePath),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (updateSpinner) {
            val path = resolved.absolutePath
            // indexFor maps the path to a storage location index; a negative value means no
            // location matched.
            var index = StorageLocations.indexFor(path)

            // A folder outside the already selected storage location is rejected
            if (selectedIndex >= 0 && index != selectedIndex) {
                // Example: with selectedIndex 0 and a path whose index is 1, the index becomes -1
                // and the not-in-storage toast is shown.
                index = -1
            }

            if (index >= 0) {
                selectedIndex = index
                // selectedIndex is set before the post, so the listener's guard ignores the
                // selection callback that SelectIndexTask triggers.
                post(SelectIndexTask(this, index))
            } else {
                Toast.makeText(context, AppResourceIds.folder_not_in_storage, Toast.LENGTH_SHORT).show()
                return
            }
        }

        // Listing the subdirectories happens once, here, inside the FolderAdapter constructor.
        val folderAdapter = FolderAdapter(resolved)
        this.folderAdapter = folderAdapter
        folderList.adapter = folderAdapter

        navFolder.text = folderAdapter.folderPath?.let { path ->
            SpannableStringBuilder(path).apply {
                val span = StyleSpan(Typeface.BOLD)
                // The bold part starts after the last separator. For "/storage/Music" the last '/'
                // is at index 8, so "Music" (from index 9) is bold. With no separator, lastIndexOf
                // gives -1, start is 0 and the whole path is bold.
                val start = path.lastIndexOf(File.separatorChar) + 1
                applySpan(this, start, path, span, 18)
            }
        }
    }

    /**
     * Spans from i to the end of str, so str must be the builder's own text.
     */
    private fun applySpan(
        spannableStringBuilder: SpannableStringBuilder,
        i: Int,
        str: String,
        characterStyle: Any,
        i2: Int
    ) {
        spannableStringBuilder.setSpan(characterStyle, i, str.length, i2)
    }

    /**
     * Internal so that SelectIndexTask can call it; the selection reaches spinnerListener.
     */
    internal fun setSpinnerSelection(index: Int) {
        navSpinner.setSelection(index)
    }

    override fun setPaused(z: Boolean) {
        ServiceCallbackHelpers.setPaused(this, z)
    }

    override fun onError(str: String) {
        ServiceCallbackHelpers.onError(this, str)
    }

    override fun onStarted() {
        ServiceCallbackHelpers.onStarted(this)
    }

    override fun onStopped() {
        ServiceCallbackHelpers.onStopped(this)
    }

    override fun onReady() {
        ServiceCallbackHelpers.onReady(this)
    }

    override fun onStateChanged(localBinder: CoreService.LocalBinder) {
        ServiceCallbackHelpers.onStateChanged(
            this,
            localBinder
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Service callbacks are received only while the view is attached to a window.
        CoreServiceHandle.instance.addCallback(this)
    }

    override fun onDetachedFromWindow() {
        // Unregisters before the superclass detach, so no service callback arrives after
        // detaching.
        CoreServiceHandle.instance.removeCallback(this)
        super.onDetachedFromWindow()
    }

    override fun onProgress(j: Long) {
        ServiceCallbackHelpers.onProgress(this, j)
    }

    val currentFolder: File?
        get() {
            val adapter = folderAdapter
            return if (adapter != null) adapter.folder else null
        }

    /**
     * Looks up selectedIndex, which is -1 until a location is chosen and again after
     * resetSelectionAndOpen.
     */
    val currentItem: StorageLocations.StorageLocation?
        get() = getNavItem(selectedIndex)

    fun setCurrentFolder(file: File) {
        // Uses spinner sync, so once a location is selected, a folder in a different location is
        // rejected with a toast.
        this.showFolder(file, true)
    }

    override fun onTorrentAdded(mediaType: MediaType2) {
        ServiceCallbackHelpers.onTorrentAdded(
            this,
            mediaType
        )
    }

    override fun onTorrentUpdated(infoHash: InfoHash?) {
        ServiceCallbackHelpers.onTorrentUpdated(
            this,
            infoHash
        )
    }

    override fun onFinished() {
        ServiceCallbackHelpers.onFinished(this)
        // Reopens only if a folder is shown. It uses the selected location's root, or location 0
        // when the lookup gives null.
        if (this.currentFolder != null) {
            var item: StorageLocations.StorageLocation? = getNavItem(selectedIndex)
            if (item == null) {
                item = getNavItem(0)
            }
            val dir: File? = item?.dir
            // Posted so the reset and reopen run later on the view's message queue, not inside the
            // service callback.
            this.post { resetSelectionAndOpen(dir) }
        }
    }

    private inner class DropdownAdapter : BaseAdapter() {
        /**
         * Returns "" when there is no location at i or no string for its label resource.
         */
        private fun getLabel(i: Int): String {
            val storageLocation = getNavItem(i)
            if (storageLocation != null) {
                val context = context
                val label: String? =
                    context.getString(DownloadFolders.getFolderLabelRes(storageLocation))
                if (label != null) {
                    return label
                }
            }
            return ""
        }

        override fun getItem(i: Int): StorageLocations.StorageLocation? {
            return getNavItem(i)
        }

        override fun getCount(): Int {
            return getNavItemCount()
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Row views are recycled and their child views are cached in a ViewHolder tag. A missing
         * location shows 0 bytes free and image resource 0.
         */
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            var view = view
            if (view == null) {
                view = context.inflate2(LayoutIds.dir_dropdown_item, viewGroup, false)
                view.tag = ViewHolder(
                    view.findViewById<ImageView>(ResourceIds2.dir_dropdown_icon)!!,
                    view.findViewById<TextView>(ResourceIds2.dir_dropdown_name)!!,
                    view.findViewById<TextView>(ResourceIds2.dir_dropdown_freeSpace)!!
                )
            }
            val size =
                Formatter.formatFileSize(context, getNavItem(i)?.availableBytes ?: 0L)
            val str: String? = context.getString(AppResourceIds.free_space, *arrayOf(size))
            val viewHolder2 = view!!.tag as ViewHolder
            viewHolder2.iconView.setImageResource(getNavItem(i)?.let { location -> DownloadFolders.getFolderIconRes(location) } ?: 0)
            viewHolder2.nameView.text = this.getLabel(i)
            viewHolder2.valueView.text = str
            return view
        }
    }

    private inner class ViewHolder(
        val iconView: ImageView,
        val nameView: TextView,
        val valueView: TextView
    )

    /**
     * Takes one snapshot of the folder's subdirectories, in the order listFiles returns them. If
     * listFiles returns null, for example because the folder cannot be read, the list is empty.
     */
    private inner class FolderAdapter(val folder: File) : BaseAdapter() {
        private val files: Array<File> =
            folder.listFiles(object : FileFilter {
                override fun accept(file: File): Boolean {
                    return file.isDirectory
                }
            }) ?: emptyArray<File>()

        val folderPath = folder.absolutePath

        override fun getCount(): Int {
            return files.size
        }

        override fun getItem(i: Int): Any? {
            return files.getOrNull(i)
        }

        /**
         * The id is the File's hash code, or 0 for a position out of range.
         */
        override fun getItemId(i: Int): Long {
            val hashCode = getItem(i)
            hashCode ?: return 0
            return hashCode.hashCode().toLong()
        }

        /**
         * The row's tag holds its name TextView, so a recycled row skips findViewById.
         */
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            var view = view
            if (view == null) {
                val context = context
                view = context.inflate2(LayoutIds.folder_item, viewGroup, false)
                val textView = view.findViewById<TextView?>(ResourceIds2.folder_name)
                view.setTag(textView)
            }
            val item: File? = getItem(i) as File?
            item?.let {
                val textView2 = view!!.tag as TextView?
                textView2!!.text = it.name
            }
            return view!!
        }
    }
}
