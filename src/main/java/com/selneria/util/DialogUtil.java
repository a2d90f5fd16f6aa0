package com.selneria.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.selneria.R;

public class DialogUtil {

	// a message box with one OK button
	public static void ToastDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context)
				.setIcon(R.drawable.icon_notice)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("确定", null)
				.show();
	}

	// the waiting dialog shown while a request runs; the caller shows and dismisses it
	public static Dialog creatRequestDialog(Context context, String message) {
		Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.dialog_layout);
		dialog.setCanceledOnTouchOutside(false);
		TextView text = (TextView) dialog.findViewById(R.id.tvLoad);
		text.setText(message);
		return dialog;
	}
}
