/*
 * Holds one package-visible LinearLayout field, layoutLine, and nothing else.
 */
package com.jj.ipoem;

import android.widget.LinearLayout;

class viewHolderSupport {
	LinearLayout layoutLine;
}
