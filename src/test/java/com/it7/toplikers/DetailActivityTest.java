/*
 * Robolectric tests of DetailActivity, each opened from an intent carrying the extras a list row
 * passes: timeline JSON, picture URL, name and position. They check the event rows' local times
 * and type icons, the drawn picture used when there is no URL, the empty view for an unreadable
 * timeline, and the close button.
 */
package com.it7.toplikers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest extends AppHost {

	/**
	 * setup() runs the activity through create, start and resume; name and position are the same
	 * in every test.
	 */
	static DetailActivity open(String timeline, String image) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
				.putExtra("timeline", timeline).putExtra("image", image).putExtra("name", "Bea").putExtra("position", "2.");
		return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
	}

	static Bitmap bitmap(ImageView view) throws InterruptedException {
		// The image is set after setup returns, so this runs the main looper until the view holds
		// a bitmap, or fails after the wait.
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void showsEachEventWithItsIconAndLocalTime() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A fixed default zone keeps the expected text the same on every machine; the finally
		// restores it for later tests in the same JVM.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			DetailActivity activity = open("[{\"time\":\"2026-02-01T10:00:00+0000\",\"type\":\"like\"},"
					+ "{\"time\":\"2026-01-03T10:00:00+0000\",\"type\":\"comment\"}]", "https://graph.example/2.jpg");
			ListView list = activity.findViewById(R.id.detail_listview);
			assertEquals(2, list.getAdapter().getCount());
			View row = list.getAdapter().getView(0, null, list);
			// The expected title formats a fixed instant with SimpleDateFormat's default pattern
			// in the zone set above, so the row must show local time, not the timeline's UTC text.
			String expected = new SimpleDateFormat().format(new Date(1769940000000L));
			assertEquals(expected, ((TextView) row.findViewById(R.id.detail_list_row_title)).getText().toString());
			Bitmap like = bitmap(row.findViewById(R.id.detail_list_row_icon));
			// The centre pixel of each icon tells the event types apart by colour.
			assertEquals(Color.rgb(25, 118, 210), like.getPixel(like.getWidth() / 2, like.getHeight() / 2));
			Bitmap comment = bitmap(list.getAdapter().getView(1, null, list).findViewById(R.id.detail_list_row_icon));
			assertEquals(Color.rgb(56, 142, 60), comment.getPixel(comment.getWidth() / 2, comment.getHeight() / 2));
			assertEquals("Bea", ((TextView) activity.findViewById(R.id.detail_name)).getText().toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void withoutAPictureShowsTheTitleInACircle() throws Exception {
		DetailActivity activity = open("[]", "");
		Bitmap picture = bitmap(activity.findViewById(R.id.detail_image));
		// An empty image URL gives a drawn circle: coloured at its centre and transparent at the
		// corner, outside the circle.
		assertEquals(Color.rgb(103, 58, 183), picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
		assertEquals(Color.TRANSPARENT, picture.getPixel(0, 0));
	}

	@Test
	public void aTimelineThatCannotBeReadLeavesTheEmptyView() {
		DetailActivity activity = open("not a timeline", "");
		assertEquals(0, ((ListView) activity.findViewById(R.id.detail_listview)).getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.detail_empty).getVisibility());
	}

	@Test
	public void closeFinishes() {
		DetailActivity activity = open("[]", "");
		activity.findViewById(R.id.detail_close).performClick();
		assertTrue(activity.isFinishing());
	}
}
