// Small working replacement for the styled dialogs library's SimpleDialogFragment
// (eu.inmite.android.lib.dialogs), which is not served: a support DialogFragment showing an
// AlertDialog whose buttons report to an ISimpleDialogListener with the request code.
package eu.inmite.android.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

public class SimpleDialogFragment extends DialogFragment {

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_POSITIVE = "positive";
	private static final String ARG_NEGATIVE = "negative";
	private static final String ARG_REQUEST_CODE = "requestCode";

	/** The listener given to the builder; lost on recreation, when the activity is used instead. */
	private ISimpleDialogListener listener;

	/**
	 * Takes the listener as an argument in this stub. The styled dialogs library's createBuilder
	 * takes only the context and the fragment manager, and looks the listener up itself.
	 */
	public static Builder createBuilder(Context context, FragmentManager fragmentManager, ISimpleDialogListener listener) {
		return new Builder(context, fragmentManager, listener);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final int requestCode = args.getInt(ARG_REQUEST_CODE);
		// Builds a plain platform AlertDialog, whereas the library draws its own styled dialog
		// layout.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (!TextUtils.isEmpty(args.getCharSequence(ARG_TITLE))) {
			builder.setTitle(args.getCharSequence(ARG_TITLE));
		}
		builder.setMessage(args.getCharSequence(ARG_MESSAGE));
		DialogInterface.OnClickListener report = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ISimpleDialogListener target = getListener();
				if (target != null && which == DialogInterface.BUTTON_POSITIVE) {
					target.onPositiveButtonClicked(requestCode);
				} else if (target != null) {
					target.onNegativeButtonClicked(requestCode);
				}
			}
		};
		if (args.getCharSequence(ARG_POSITIVE) != null) {
			builder.setPositiveButton(args.getCharSequence(ARG_POSITIVE), report);
		}
		if (args.getCharSequence(ARG_NEGATIVE) != null) {
			builder.setNegativeButton(args.getCharSequence(ARG_NEGATIVE), report);
		}
		return builder.create();
	}

	/**
	 * Falls back only to the activity. The library also checks the target fragment set on its
	 * builder before it tries the activity.
	 */
	private ISimpleDialogListener getListener() {
		if (listener != null) {
			return listener;
		}
		return getActivity() instanceof ISimpleDialogListener ? (ISimpleDialogListener) getActivity() : null;
	}

	public static class Builder {
		private final Context context;
		private final FragmentManager fragmentManager;
		private final ISimpleDialogListener listener;
		private final Bundle args = new Bundle();
		private String tag = "simple_dialog";

		Builder(Context context, FragmentManager fragmentManager, ISimpleDialogListener listener) {
			this.context = context;
			this.fragmentManager = fragmentManager;
			this.listener = listener;
		}

		public Builder setTitle(CharSequence title) {
			args.putCharSequence(ARG_TITLE, title);
			return this;
		}

		public Builder setMessage(int messageResId) {
			args.putCharSequence(ARG_MESSAGE, context.getText(messageResId));
			return this;
		}

		public Builder setPositiveButtonText(int textResId) {
			args.putCharSequence(ARG_POSITIVE, context.getText(textResId));
			return this;
		}

		public Builder setNegativeButtonText(int textResId) {
			args.putCharSequence(ARG_NEGATIVE, context.getText(textResId));
			return this;
		}

		public Builder setRequestCode(int requestCode) {
			args.putInt(ARG_REQUEST_CODE, requestCode);
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public DialogFragment show() {
			SimpleDialogFragment fragment = new SimpleDialogFragment();
			fragment.setArguments(args);
			fragment.listener = listener;
			fragment.show(fragmentManager, tag);
			return fragment;
		}
	}
}
