package assist.ticketin.viewpagerindicator;

/**
 * A pager adapter that gives each page an indicator icon.
 */
public interface IconPagerAdapter {
	int getIconResId(int index);

	int getCount();
}
