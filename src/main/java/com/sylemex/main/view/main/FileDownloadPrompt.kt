/*
 * Turns prepared download information into a confirmation dialog. It first dismisses the waiting
 * snackbar. If there is no file information, it shows a long toast. Otherwise it fills a
 * DownloadDialogView with the file name, a type icon and background, the MIME type, an HTTP or
 * HTTPS security line and a formatted size. Yes hands the file info and the lazy DownloadViewModel
 * to DownloadConfirmListener, while Cancel uses CancelDownloadListener.
 */
package com.sylemex.main.view.main

import android.text.format.Formatter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.sylemex.main.model.download.FileInformation
import com.sylemex.main.ui.dialog.DownloadDialogView
import com.sylemex.main.ui.listeners.CancelDownloadListener
import com.sylemex.main.ui.listeners.DownloadConfirmListener
import com.sylemex.main.viewmodel.download.DownloadViewModel
import com.google.android.material.snackbar.Snackbar
import nu.draranor.inbrowser.R

class FileDownloadPrompt(
    private val snackbar: Snackbar,
    private val activity: MainActivity,
    private val downloadViewModel: Lazy<DownloadViewModel>
) : (FileInformation?, Error?) -> Unit {

    override fun invoke(fileInfo: FileInformation?, error: Error?) {
        // The snackbar is dismissed on both paths, before the null check.
        snackbar.dismiss()
        // Only a null fileInfo leads to the toast; whenever file info is present, the dialog is
        // built.
        if (fileInfo == null) {
            Toast.makeText(
                activity.baseContext,
                activity.getString(R.string.download_error_preparing_file),
                Toast.LENGTH_LONG
            ).show()
            return
        }

        val dialogView = DownloadDialogView(activity)
        val filename = fileInfo.file.name
        dialogView.binding.body.text = dialogView.context
            .getString(R.string.confirm_download_body, filename)

        var fileIconDrawable = R.drawable.ic_file
        var backgroundCircle = R.drawable.ic_roundbutton
        var rawMimeType = fileInfo.mimeType
        val unknown = dialogView.context.getString(R.string.unknown)
        // A null type shows the localized unknown label. Otherwise a prefix test picks the
        // visuals: "image/png" gets the image icon and circle, "video/mp4" the video ones, and
        // "application/pdf" keeps the generic file icon.
        if (rawMimeType == null) {
            rawMimeType = unknown
        } else if (rawMimeType.startsWith("image")) {
            fileIconDrawable = R.drawable.ic_file_image
            backgroundCircle = R.drawable.ic_roundbutton_images
        } else if (rawMimeType.startsWith("video")) {
            fileIconDrawable = R.drawable.ic_file_video
            backgroundCircle = R.drawable.ic_roundbutton_videos
        }

        dialogView.binding.container.background = ContextCompat.getDrawable(
            dialogView.context,
            backgroundCircle
        )

        dialogView.binding.icon.setImageDrawable(
            ContextCompat.getDrawable(
                dialogView.context,
                fileIconDrawable
            )
        )
        dialogView.binding.typeText.text = rawMimeType

        val url = fileInfo.url
        var lockDrawable = R.drawable.ic_lock_unlocked
        var securityText = dialogView.context.getString(R.string.insecure_http)
        if (url.startsWith("https")) {
            lockDrawable = R.drawable.ic_lock_green
            securityText = dialogView.context.getString(R.string.secure_https)
        }

        dialogView.binding.securityText.text = securityText
        dialogView.binding.lockIcon.setImageDrawable(
            ContextCompat.getDrawable(
                dialogView.context, lockDrawable
            )
        )

        val fileSize = fileInfo.size
        // A null size shows the unknown label; otherwise Formatter gives a short locale-aware
        // form, e.g. 1536000 bytes shows as about 1.5 MB.
        val formattedSize = if (fileSize == null) {
            dialogView.context.getString(R.string.unknown)
        } else {
            Formatter.formatShortFileSize(dialogView.context, fileSize)
        }
        dialogView.binding.sizeText.text = formattedSize

        // create() builds the dialog without showing it, so the title, view and buttons are set
        // before show().
        val confirmDownloadDialog = AlertDialog.Builder(activity).create()
        confirmDownloadDialog.setTitle(activity.getString(R.string.confirm_download_title))
        confirmDownloadDialog.setView(dialogView)
        confirmDownloadDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            activity.getString(R.string.yes),
            DownloadConfirmListener(activity, fileInfo, downloadViewModel)
        )
        confirmDownloadDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            activity.getString(R.string.cancel),
            CancelDownloadListener
        )

        confirmDownloadDialog.show()
    }
}
