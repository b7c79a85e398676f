/*
 * Browses directories in a ListView inside an AlertDialog. The local open function swaps the shown
 * folder, the title and the entries, and the buttons pass the current folder to choose. folder is
 * the state that the item taps, open and choose share, so the folder opened last is the one that
 * gets chosen.
 */
package app.landaria.player.Dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import app.landaria.player.R
import java.io.File

/**
 * Chooses a folder: ".." goes up, a folder opens it, "Choose" hands the folder shown, with its
 * request code, to the listener. Given the folders chosen so far (selected), the choice adds to
 * them and "Only this" replaces them. With canCreate, a chosen folder that is missing is created.
 */
class FoldersChooserDialog : DialogFragment() {
    private var listener: ((folders: Set<String>, requestCode: Int) -> Unit)? = null
    private lateinit var folder: File

    fun setFolderChooserListener(listener: (folders: Set<String>, requestCode: Int) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments!!
        folder = File(args.getString("initPath")!!)
        // a missing folder opens at its nearest parent, unless it may be created
        while (!args.getBoolean("canCreate") && !folder.isDirectory && folder.parentFile != null) folder = folder.parentFile!!
        val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1)
        val list = ListView(context)
        list.adapter = adapter
        val builder = AlertDialog.Builder(context).setTitle(folder.path).setView(list)
                .setPositiveButton(R.string.choose) { _, _ -> choose(args.getStringArrayList("selected").orEmpty()) }
                .setNegativeButton(android.R.string.cancel, null)
        // Without a selected list there is no neutral button, and Choose reports only the current
        // folder.
        if (args.containsKey("selected")) builder.setNeutralButton(R.string.only_this) { _, _ -> choose(emptyList()) }
        val dialog = builder.create()
        fun open(dir: File) {
            folder = dir
            dialog.setTitle(dir.path)
            adapter.clear()
            // A root folder has no parent, so it gets no ".." row; this keeps parentFile!! in the
            // tap handler from meeting null.
            if (dir.parentFile != null) adapter.add("..")
            // listFiles gives null for an unreadable or missing folder, which shows as an empty
            // list; a missing folder opened with canCreate shows this. Names sort in
            // case-sensitive order, so "Zed" comes before "alpha".
            adapter.addAll(dir.listFiles { f -> f.isDirectory }.orEmpty().map { it.name }.sorted())
        }
        open(folder)
        list.setOnItemClickListener { _, _, position, _ ->
            val name = adapter.getItem(position)!!
            open(if (name == "..") folder.parentFile!! else File(folder, name))
        }
        return dialog
    }

    private fun choose(selected: List<String>) {
        val args = arguments!!
        if (args.getBoolean("canCreate")) folder.mkdirs()
        // LinkedHashSet keeps the order and drops repeats: selected ["/a", "/b"] with folder "/a"
        // gives {"/a", "/b"}, while Only this gives {"/a"}.
        listener?.invoke(LinkedHashSet(selected + folder.path), args.getInt("dialogRequestCode"))
    }

    companion object {
        fun newInstance(dialogRequestCode: Int, initPath: String, canCreate: Boolean,
                selected: ArrayList<String>? = null) = FoldersChooserDialog().apply {
            arguments = Bundle().apply {
                putInt("dialogRequestCode", dialogRequestCode)
                putString("initPath", initPath)
                putBoolean("canCreate", canCreate)
                if (selected != null) putStringArrayList("selected", selected)
            }
        }
    }
}
