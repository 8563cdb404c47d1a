package com.galdavia.stfahrplan;

/**
 * Shows the help text; the layout holds it.
 */
public class Help extends BaseActivityNavigation {

	@Override
	protected String getScreenName() {
		return "Help";
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.help;
	}
}
