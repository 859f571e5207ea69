package ba.makrosoft.mega.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import ba.makrosoft.mega.R;
import ba.makrosoft.mega.common.Constants;
import ba.makrosoft.mega.ui.cloudresource.ResourceListFragment;
import ba.makrosoft.mega.ui.sync.SyncedResourceListFragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Main screen: the cloud drive, rubbish bin and sync lists as action-bar tabs over a ViewPager.
 * The lists register themselves here so the tabs can end their action modes and ask them to go
 * back.
 */
public class FragmentTabsPager extends SherlockFragmentActivity implements ActionBar.TabListener {

	/**
	 * Static so the lists can register through the static setters below. Each field stays null
	 * until its list registers, so every use checks for null.
	 */
	private static ResourceListFragment cloudFragment;
	private static ResourceListFragment trashFragment;
	private static SyncedResourceListFragment syncFragment;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lists of an earlier instance must not be touched; the new ones register in onStart.
		cloudFragment = null;
		trashFragment = null;
		syncFragment = null;
		setContentView(R.layout.fragment_tabs_pager);
		viewPager = (ViewPager) findViewById(R.id.pager);
		// All three pages stay alive, so every registered fragment keeps its view.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Position 2 is the sync list. Positions 0 and 1 share ResourceListFragment, and
				// the CLOUD flag is true only for position 0.
				if (position == 2) return new SyncedResourceListFragment();
				Bundle args = new Bundle();
				args.putBoolean(Constants.CLOUD, position == 0);
				Fragment fragment = new ResourceListFragment();
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public int getCount() {
				return 3;
			}
		});
		// A swiped page selects its tab. A selected tab moves the pager in onTabSelected, so tab
		// and page stay in step both ways.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				getSupportActionBar().setSelectedNavigationItem(position);
			}
		});

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.cd_cloud_drive).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.cd_trash).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_sync).setTabListener(this));
		// The restore comes after the three addTab calls, so the saved index already exists. It
		// defaults to tab 0.
		if (savedInstanceState != null) {
			actionBar.setSelectedNavigationItem(savedInstanceState.getInt(Constants.CURRENT_TAB, 0));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(Constants.CURRENT_TAB, getSupportActionBar().getSelectedNavigationIndex());
	}

	/**
	 * The shown list goes up one folder first; the screen is left only at its root.
	 */
	@Override
	public void onBackPressed() {
		int position = viewPager.getCurrentItem();
		// The sync tab (position 2) has no goBack, so back leaves the screen there, as it does for
		// a list that has not registered.
		ResourceListFragment shown = position == 0 ? cloudFragment : position == 1 ? trashFragment : null;
		if (shown == null || !shown.goBack()) super.onBackPressed();
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Selections belong to the list that was shown, so their action modes end first.
		if (cloudFragment != null) cloudFragment.removeContentAction();
		if (trashFragment != null) trashFragment.removeContentAction();
		if (syncFragment != null) syncFragment.removeContentAction();
		viewPager.setCurrentItem(tab.getPosition());
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Called by the lists themselves. A later call replaces the earlier one, and onCreate clears
	 * all three.
	 */
	public static void setCloudFragment(ResourceListFragment fragment) {
		cloudFragment = fragment;
	}

	public static void setTrashFragment(ResourceListFragment fragment) {
		trashFragment = fragment;
	}

	public static void setSyncFragment(SyncedResourceListFragment fragment) {
		syncFragment = fragment;
	}
}
