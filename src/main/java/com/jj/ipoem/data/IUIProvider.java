/*
 * A single-method contract for supplying a font color as an int.
 */
package com.jj.ipoem.data;

public interface IUIProvider {
	int getFontColor();
}
