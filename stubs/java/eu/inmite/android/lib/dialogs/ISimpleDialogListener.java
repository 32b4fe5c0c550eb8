// Small working replacement for the styled dialogs library's ISimpleDialogListener
// (eu.inmite.android.lib.dialogs), which is not served.
package eu.inmite.android.lib.dialogs;

public interface ISimpleDialogListener {
	void onPositiveButtonClicked(int requestCode);

	void onNegativeButtonClicked(int requestCode);
}
