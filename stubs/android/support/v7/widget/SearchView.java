/*
 * Stand-in for the support library's SearchView, which no registry here serves: the platform
 * SearchView, with the listener type that MainActivity implements.
 */
package android.support.v7.widget;

import android.content.Context;

public class SearchView extends android.widget.SearchView {

	public SearchView(Context context) {
		super(context);
	}

	public interface OnQueryTextListener extends android.widget.SearchView.OnQueryTextListener {
	}
}
