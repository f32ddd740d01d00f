/*
 * Shows one entry's detail screen from intent extras: a "timeline" JSON array, an "image" URL and
 * a "name". Each timeline element's type and UTC time become a TimelineEvent with a
 * locale-formatted time. These events feed a TimelineAdapter. A circular image, the name and a
 * banner ad are loaded, and the close button finishes the activity.
 */
package com.it7.toplikers;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;

public class DetailActivity extends Activity {

	private Activity activity;

	private TimelineAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		activity = this;
		// Makes sure the AppUtils statics exist if this activity is the first one created;
		// otherwise the call has no effect.
		new AppUtils(DetailActivity.this, this);

		ListView listView = (ListView) findViewById(R.id.detail_listview);
		TextView emptyView = (TextView) findViewById(R.id.detail_empty);
		Button closeButton = (Button) findViewById(R.id.detail_close);
		ImageView topImage = (ImageView)findViewById(R.id.detail_topimage);
		ImageView image = (ImageView) findViewById(R.id.detail_image);
		TextView nameText = (TextView) findViewById(R.id.detail_name);

		listView.setEmptyView(emptyView);
		
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		
		AdView adView = (AdView)findViewById(R.id.detail_adview);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		adapter = new TimelineAdapter(activity, new ArrayList<TimelineEvent>());
		// Items are added directly to adapter.items below, without notifications. This works
		// because the list is filled before setAdapter attaches it.
		adapter.setNotifyOnChange(false);

		JSONArray dates = new JSONArray();

		try {

			// If the extra is missing or not valid JSON, the exception is caught and dates stays
			// empty, so the list shows emptyView.
			dates = new JSONArray(getIntent().getStringExtra("timeline"));

			AppUtils.logMessage(dates.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

		adapter.items.clear();

		// Each element is parsed in its own try block. An element lacking "type" or "time", or
		// with an unparsable time, is skipped while the others still appear.
		for (int i=0;i<dates.length();i++) {

			try {
				String type = dates.getJSONObject(i).getString("type");
				String time = dates.getJSONObject(i).getString("time");

				SimpleDateFormat graphTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				SimpleDateFormat displayFormat = new SimpleDateFormat();
				// The pattern has no zone, so this makes "…T12:00:00" mean 12:00 UTC.
				// displayFormat then renders it in the device's default zone and locale.
				graphTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date date = graphTimeFormat.parse(time);
				String displayTime = displayFormat.format(date);

				adapter.items.add(new TimelineEvent(type, displayTime));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		listView.setAdapter(adapter);
		
		// The "image" extra must be present. An empty string selects the bundled placeholder
		// instead of a URL.
		if (getIntent().getStringExtra("image").isEmpty()) {
			Picasso.get().load(R.drawable.title).transform(new CircleTransform()).into(image);	
		} else {
			Picasso.get().load(getIntent().getStringExtra("image")).transform(new CircleTransform()).into(image);
		}
		nameText.setText(getIntent().getStringExtra("name"));

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
