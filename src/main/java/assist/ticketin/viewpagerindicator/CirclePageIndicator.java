/*
 * Draws the circles in onDraw from the pager adapter's count and from the page held in
 * currentPage, which the listener added in setViewPager keeps up to date. Until setViewPager is
 * called, or while the pager has no adapter, nothing is drawn. Each page selection stores the new
 * position and redraws.
 */
package assist.ticketin.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of its ViewPager, centred in a row; the current page's circle is filled,
 * the others are outlined. It follows the pager's page changes.
 */
public class CirclePageIndicator extends View implements PageIndicator {
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private ViewPager viewPager;
	private int currentPage;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 5 dp in pixels, for example 10 at density 2; the outline stroke is a third of that wide.
		radius = 5 * getResources().getDisplayMetrics().density;
		fillPaint.setColor(Color.parseColor("#0D3C61"));
		strokePaint.setColor(Color.parseColor("#0D3C61"));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(radius / 3);
	}

	@Override
	public void setViewPager(ViewPager view) {
		viewPager = view;
		// Taken now and then updated from each selection, so onDraw never asks the pager for its
		// position.
		currentPage = view.getCurrentItem();
		view.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				invalidate();
			}
		});
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null || viewPager.getAdapter() == null) {
			return;
		}
		int count = viewPager.getAdapter().getCount();
		// Centres sit four radii apart, which leaves a gap of two radii between neighbouring
		// circles.
		float spacing = radius * 4;
		// The left-most centre, chosen so the row is centred. With width 200, radius 10 and 3
		// pages, spacing is 40 and x = (200 - 80) / 2 = 60, so the centres fall at 60, 100 and
		// 140.
		float x = (getWidth() - spacing * (count - 1)) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(x + i * spacing, y, radius, i == currentPage ? fillPaint : strokePaint);
		}
	}
}
