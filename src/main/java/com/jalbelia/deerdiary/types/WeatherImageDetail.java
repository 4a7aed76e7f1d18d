/*
 * Pairs an image URI with the ImageView that should show it; setBitmapToImageView puts the stored
 * bitmap into that view once setBitmap has supplied one, and does nothing before then.
 */
package com.jalbelia.deerdiary.types;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class WeatherImageDetail {

  private String uri;
  private Bitmap bitmap;
  private ImageView imageView;
  
  /**
   * Only the view must be non-null; the URI may be anything.
   */
  public WeatherImageDetail(String uri, ImageView imageView) throws Exception {
    if (null == imageView) {
      throw new Exception("ImageView cannot be null.");
    }
    this.uri = uri;
    this.imageView = imageView;
  }
  
  public String getUri() {
    return this.uri;
  }
  
  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
  }
  
  public void setBitmapToImageView() {
    if (null != bitmap && null != imageView) {
      imageView.setImageBitmap(bitmap);
    }
  }
}
