/*
 * Hosts three screens in the one container R.id.fl_content and lets the radio group of tabs pick
 * which is visible. onCreate first fills the fragments array, reusing any fragment the manager
 * already holds under the tags tab0 to tab2 and adding only the missing ones in one transaction.
 * It then checks the set-IP tab, whose listener calls showFragment to show that screen and hide
 * the rest. showFragment relies on the array having been filled by onCreate.
 */
package com.fenlanix.easyconfig.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.fenlanix.easyconfig.fragmemt.EasyConfigFragment;
import com.fenlanix.easyconfig.fragmemt.PingIpsFragment;
import com.fenlanix.easyconfig.fragmemt.SetIpFragment;

public class MainActivity extends FragmentActivity {

	/**
	 * Index i must match the position of its tab among the radio group's children, because
	 * showFragment is called with that position.
	 */
	private Fragment[] fragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		fragments = new Fragment[] { new SetIpFragment(), new PingIpsFragment(),
				new EasyConfigFragment() };
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			// After a recreation the fragment manager already holds the old fragments under these
			// tags, so they replace the new ones; adding the new ones too would leave six screens
			// in the container.
			Fragment restored = getSupportFragmentManager().findFragmentByTag("tab" + i);
			if (restored != null) {
				fragments[i] = restored;
			} else {
				ft.add(R.id.fl_content, fragments[i], "tab" + i);
			}
		}
		// A single commit adds every missing screen at once; until showFragment runs, all of them
		// may be visible.
		ft.commit();

		RadioGroup rgTabs = (RadioGroup) findViewById(R.id.rg_tabs);
		rgTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The index is the checked button's position in the group, so tab k shows
				// fragments[k].
				showFragment(group.indexOfChild(group.findViewById(checkedId)));
			}
		});
		// Checking the tab here fires the listener, which leaves only the set-IP screen visible on
		// start.
		rgTabs.check(R.id.rb_set_ip);
	}

	/**
	 * 只显示第index个界面
	 */
	private void showFragment(int index) {
		// Every fragment is hidden or shown explicitly, so switching from any tab leaves exactly
		// one visible.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			if (i == index) {
				ft.show(fragments[i]);
			} else {
				ft.hide(fragments[i]);
			}
		}
		ft.commit();
	}

}
