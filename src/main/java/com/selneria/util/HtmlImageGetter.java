/*
 * Supplies the images that Html.ImageGetter asks for while HTML text is shown in a TextView, using
 * a disk cache keyed by the md5 of each URL under the SD card path, the package name and the
 * profile's ep value. A file already in the cache is loaded at once and shrunk if either side
 * exceeds 800. Otherwise a placeholder URLDrawable is returned straight away, and an ImageAsync
 * task downloads the file to the cache path. The task then swaps the result into that same
 * URLDrawable and re-sets the TextView text so the new size is laid out.
 */
package com.selneria.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import com.selneria.R;
import com.selneria.activity.MainApplication;
import com.selneria.bean.UserProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HtmlImageGetter implements Html.ImageGetter {
	private Context context;
	private TextView textView;
	private UserProfile appSettings;
	/**
	 * Falls back to a fresh UserProfile with ep "100000" when the application has no settings, so
	 * the cache path always has an ep segment.
	 */
	public HtmlImageGetter(Context context, TextView textView) {
		MainApplication app = (MainApplication)context.getApplicationContext();
		this.appSettings = app.getSettings();
		if(this.appSettings == null){
			this.appSettings = new UserProfile();
			this.appSettings.setEp("100000");
		}
		this.context = context;
		this.textView = textView;
	}
	
	@Override
	public Drawable getDrawable(String url) {
		String md5 = HashUtil.md5(url);
		String sdcard = AppUtils.getSdCardPath();
		String[] urlParts = url.split("\\."); // PNG JPG
		String ext = urlParts[urlParts.length - 1];
		Drawable d = null;
		// Rejects extensions longer than four characters or containing a path separator, so
		// "com/pic" from the example above gets the error image and is never cached.
		if(ext == null || ext.length() > 4 || ext.indexOf(File.separator)!=-1){
			Resources res = context.getResources();
			d = new URLDrawable(res.getDrawable(R.drawable.pic_error));
			return d;
		}
		// Cached images are stored under the md5 of their URL
		String abspath = sdcard +"/"+ context.getPackageName() +"/"+appSettings.getEp()+"/images/"+md5 + "." + ext;
		
		File file = new File(abspath);
		if (file.exists()) {
			d = Drawable.createFromPath(abspath);
			if(d == null){
				Resources res = context.getResources();
				d = new URLDrawable(res.getDrawable(R.drawable.pic_error));
			}else{
				int w = d.getIntrinsicWidth();
				int h = d.getIntrinsicHeight();
				// Display size is the intrinsic size passed through dip2px, so a 100-wide image is
				// drawn at 100 dip rather than 100 pixels.
				w = AppUtils.dip2px(context, w);
				h = AppUtils.dip2px(context, h);
				// The 800 limit is checked against the unconverted intrinsic size. The oversized
				// bitmap is saved back to the cache path before the scaled copy is shown.
				if (d.getIntrinsicWidth() > 800
						|| d.getIntrinsicHeight() > 800) {
					Bitmap temp = AppUtils.drawableToBitmap(d);
					AppUtils.saveBitmap(temp, abspath);
					d = new BitmapDrawable(context.getResources(),
							AppUtils.scaleBitmap(temp, 800, 800));
					temp.recycle();
					w = AppUtils.dip2px(context, d.getIntrinsicWidth());// 按缩小后的大小显示
					h = AppUtils.dip2px(context, d.getIntrinsicHeight());
				}
				d.setBounds(0, 0, w, h);
			}
		} else {// 下载
			Resources res = context.getResources();
			URLDrawable urlDrawable = new URLDrawable(
					res.getDrawable(R.drawable.defualt_image));
			// The order of the parameters must match doInBackground, which reads params[0] as the
			// cache path and params[1] as the URL.
			new ImageAsync(urlDrawable).execute(new String[] { abspath,
					url });
			d = urlDrawable;
		}
		return d;
	}

	private class ImageAsync extends AsyncTask<String, Integer, Drawable> {
		private URLDrawable urlDrawable;

		public ImageAsync(URLDrawable urlDrawable) {
			this.urlDrawable = urlDrawable;
		}

		@Override
		protected Drawable doInBackground(String... params) {
			String abspath = params[0];
			String url = params[1];
			InputStream is = null;
			try {
				HttpGet request = new HttpGet(url);
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(request);
				// BufferedHttpEntity reads the whole response into memory, so the stream below can
				// be read after the request completes.
				BufferedHttpEntity entity = new BufferedHttpEntity(response.getEntity());
				is = entity.getContent();
			} catch (Exception ex) {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e1) {
					}
				}
				Resources res = context.getResources();
				// On a failed request the error image is returned, and onPostExecute puts it in
				// place of the placeholder.
				return res.getDrawable(R.drawable.pic_error);
			}
			if (is == null) {
				return urlDrawable;
			} else {
				FileOutputStream fos = null;
				try {
					File file = new File(abspath);
					String parent = file.getParent();
					File dir = new File(parent);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					file.createNewFile();
					fos = new FileOutputStream(file);
					byte[] bytes = new byte[4096];
					int len;
					while ((len = is.read(bytes)) != -1) {
						fos.write(bytes, 0, len);
					}
					fos.flush();
					fos.close();
					// createFromPath can return null for data it cannot decode. onPostExecute then
					// leaves the placeholder showing.
					return Drawable.createFromPath(abspath);
				} catch (Exception e) {
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e1) {
						}
					}
					new File(abspath).delete();// 写了一半的缓存文件删掉,下次重新下载
					Resources res = context.getResources();
					return res.getDrawable(R.drawable.pic_error);
				}
			}
		}

		@Override
		protected void onPostExecute(Drawable drawable) {
			super.onPostExecute(drawable);
			if (drawable != null) {
				urlDrawable.updateDrawable(drawable);
				// Setting the same text again makes the TextView measure its spans again, which
				// picks up the new bounds of the swapped drawable.
				textView.setText(textView.getText());
			}
		}
	}

	/**
	 * Stays the same object that the TextView span holds, while the image it draws can be replaced
	 * later by updateDrawable.
	 */
	public class URLDrawable extends BitmapDrawable {
		private Drawable drawable;

		public URLDrawable(Drawable drawable) {
			updateDrawable(drawable);
		}

		/**
		 * Both the inner drawable and this wrapper get the same dip2px-scaled bounds, so the span
		 * reserves exactly the space the image draws into.
		 */
		private void updateDrawable(Drawable drawable) {
			this.drawable = drawable;
			int w = this.drawable.getIntrinsicWidth();
			int h = this.drawable.getIntrinsicHeight();
			w = AppUtils.dip2px(context, w);
			h = AppUtils.dip2px(context, h);
			this.drawable.setBounds(0, 0, w, h);
			this.setBounds(0, 0, w, h);
		}

		@Override
		public void draw(Canvas canvas) {
			drawable.draw(canvas);
		}
	}
}
