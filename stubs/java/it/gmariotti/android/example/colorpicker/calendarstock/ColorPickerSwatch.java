// Small working replacement for ColorPickerSwatch (calendar-stock colour picker), which is not
// served; the app only uses its OnColorSelectedListener interface.
package it.gmariotti.android.example.colorpicker.calendarstock;

public class ColorPickerSwatch {

	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}
}
