/*
 * Builds the app's dialogs and popups. Most builders return an AlertDialog or PopupWindow that is
 * not yet shown, and the caller shows it. showAdsToSkullDialog instead shows its own dialog and
 * reports the user's answer through a callback. Choices flow back through listener interfaces or
 * lambdas, and both the category picker and the reload dialog's retry button dismiss their dialog
 * after acting.
 */
package zennetro.myscarystory.dialogs

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.PopupWindow

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat

import zennetro.myscarystory.R
import zennetro.myscarystory.profile.ProfileViewModel

object DialogsHelper {


    fun createLoadingDialog(context: Context): AlertDialog {
        val alertDialog = AlertDialog.Builder(context, R.style.DialogLoading)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        alertDialog.setView(inflater.inflate(R.layout.loading_dialog, null, false))
        // setCancelable(false) blocks dismissal by back press or by tapping outside, so the caller
        // must dismiss the dialog when loading ends.
        return alertDialog.create().apply {
            setCancelable(false)
        }
    }

    fun createCategoriesPickerDialog(context: Context, onCategoryChooseListener: OnDialogCategoryChooseListener): AlertDialog {

        val adb = AlertDialog.Builder(context, R.style.DialogLoading)

        val layout = LinearLayoutCompat(context).apply {
            orientation = LinearLayoutCompat.VERTICAL
            setBackgroundColor(context.resources.getColor(R.color.colorPrimaryLight))
            setPadding(20, 20, 20, 20)
        }


        val listView = ListView(context).apply {
            val adapter = ArrayAdapter(
                context,
                android.R.layout.simple_list_item_1,
                context.resources.getStringArray(R.array.categories)
            )
            this.adapter = adapter
        }

        layout.addView(listView)

        adb.setView(layout)

        // The dialog is created before the item click listener is set, so the listener can capture
        // it and dismiss it after a pick.
        val dialog = adb.create()

        listView.apply {
            onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // position is the index into R.array.categories; for example, tapping the
                    // third row passes 2.
                    onCategoryChooseListener.onCategoryChoosed(position)
                    dialog.dismiss()
                }
            }
        }

        return dialog
    }

    interface OnDialogCategoryChooseListener {
        fun onCategoryChoosed(categoryPosition: Int)
    }

    fun createRulesDialog(context: Context): AlertDialog {
        val adb = AlertDialog.Builder(context)
        adb.setTitle(context.getString(R.string.rules_title))
        adb.setMessage(R.string.rules_data)
        // Even with a null listener, the positive button still closes the dialog.
        adb.setPositiveButton(context.getString(R.string.understood), null)

        return adb.create()
    }

    fun createPopUpLoading(context: Context): PopupWindow {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.popup_loading, null, false)
        // The popup is sized MATCH_PARENT in both directions so the loading view covers the area
        // it is shown in; the caller must show it.
        return PopupWindow(view,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun createReloadDialog(context: Context, viewModel: ProfileViewModel, buttonLogout: View.OnClickListener): AlertDialog{
        val adb = AlertDialog.Builder(context)
        val view = LayoutInflater.from(context).inflate(R.layout.profile_reload_view, null, false)
        adb.setView(view)
        val dialog = adb.create()
        // Retry asks the view model to refresh and then closes the dialog; logout uses the
        // caller's listener as given and is not dismissed here.
        view.findViewById<AppCompatButton>(R.id.reloadButtonRetry).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                viewModel.refresh()
                dialog.dismiss()
            }
        })

        view.findViewById<AppCompatButton>(R.id.reloadButtonLogout).setOnClickListener(buttonLogout)

        dialog?.window?.setBackgroundDrawable(ColorDrawable(context.resources.getColor(R.color.colorPrimary)))

        return dialog
    }

    /**
     * If the dialog is closed without pressing a button, for example by back press, result is
     * never invoked.
     */
    fun showAdsToSkullDialog(context: Context, result: (Boolean) -> Unit){
        val adb = AlertDialog.Builder(context, R.style.DialogLoading)
        adb.setTitle(context.getString(R.string.moar_skulls))
        adb.setMessage(context.getString(R.string.ads_to_skulls_message))
        adb.setPositiveButton(context.getString(R.string.yes),object : DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                result.invoke(true)
            }
        })
        adb.setNegativeButton(context.getString(R.string.dialog_no), object : DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
               result.invoke(false)
            }
        })
        val dialog = adb.create()
        dialog?.window?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_fragment_dialog))
        dialog.show()

    }
}
