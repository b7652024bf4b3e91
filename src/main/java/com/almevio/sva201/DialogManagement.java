/*
 * Builds one non-cancelable AlertDialog at construction from a title, message and optional button
 * labels, then lets callers show it or change whether it can be cancelled; both button handlers
 * are empty, so pressing either just closes the dialog.
 */
package com.almevio.sva201;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogManagement
{
	private AlertDialog dialog = null;

	private Context context = null;
	private String dialogTitle = null;
	private String dialogContent = null;
	private String dialogPositive = null;
	private String dialogNegative = null;

	public DialogManagement(Context context, String title, String content, String positive,	String negative)
	{
		this.context = context;
		dialogTitle = title;
		dialogContent = content;
		dialogPositive = positive;
		dialogNegative = negative;
		// The dialog is built once here, so showDialog and setCancelable always act on this same
		// instance.
		dialog = getAlertDialog();
	}

	private AlertDialog getAlertDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Oem_dialog);

		builder.setTitle(this.dialogTitle);
		builder.setMessage(this.dialogContent);

		// Back press or outside touch will not close it until setCancelable(true) is called.
		builder.setCancelable(false);
		// A null label leaves that button out; with both null the dialog has no buttons and stays
		// open unless made cancelable.
		if(this.dialogPositive != null)
		{
			builder.setPositiveButton(this.dialogPositive,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}

		if(this.dialogNegative != null)
		{
			builder.setNegativeButton(this.dialogNegative, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}

		return (builder.create());
	}

	public void showDialog()
	{
		this.dialog.show();
	}
	
	public void setCancelable(boolean isCancelable)
	{
		this.dialog.setCancelable(isCancelable);
	}
}
