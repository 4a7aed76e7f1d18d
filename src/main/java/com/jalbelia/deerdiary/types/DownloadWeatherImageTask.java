/*
 * Downloads the image at each WeatherImageDetail's URI on a background thread and stores the
 * decoded bitmap on that detail. On the UI thread it then tells each downloaded detail to put its
 * bitmap into its image view. A detail whose download throws is left out, so its view is never
 * updated.
 */
package com.jalbelia.deerdiary.types;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class DownloadWeatherImageTask extends
		AsyncTask<WeatherImageDetail, Void, ArrayList<WeatherImageDetail>> {

	@Override
	protected ArrayList<WeatherImageDetail> doInBackground(
			WeatherImageDetail... wids) {

		ArrayList<WeatherImageDetail> detailList = new ArrayList<WeatherImageDetail>();

		for (int i = 0; i < wids.length; i++) {
			WeatherImageDetail detail = wids[i];

			try {
				InputStream in = (InputStream) new URL(detail.getUri()).getContent();
				// BitmapFactory returns null for data it cannot decode, and such a detail is still
				// passed on with a null bitmap.
				Bitmap bm = BitmapFactory.decodeStream(in);
				in.close();
				detail.setBitmap(bm);
				detailList.add(detail);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return detailList;
	}

	@Override
	protected void onPostExecute(ArrayList<WeatherImageDetail> result) {
		for (int i = 0; i < result.size(); i++) {
			WeatherImageDetail w = result.get(i);
			w.setBitmapToImageView();
		}
	}

}
