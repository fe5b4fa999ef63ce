/*
 * On a swipe-to-refresh gesture, reloads page 1 through the assigned PastPeopleActivity's
 * loadPage.
 */
package net.melnetor.elan;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	PastPeopleActivity activity;

	@Override
	public void onRefresh() {
		activity.loadPage("1");
	}
}
