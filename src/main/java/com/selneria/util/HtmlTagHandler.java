/*
 * Makes pictures in rendered chat HTML tappable. Html passes tags it does not handle to handleTag.
 * When the closing html tag arrives, each image span with an http source outside /emot/ gets a
 * ClickableSpan over the same range. A tap opens that URL with ACTION_VIEW, so text lacking an
 * html wrapper gets no clickable images.
 */
package com.selneria.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import org.xml.sax.XMLReader;

/**
 * 聊天内容的 Html 标签处理:文档结束时给消息中的图片(表情除外)加上点击,
 * 点击用浏览器/看图程序打开原图(消息的 TextView 已设置 LinkMovementMethod)
 */
public class HtmlTagHandler implements Html.TagHandler {
	private Context context;

	public HtmlTagHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (opening || !"html".equalsIgnoreCase(tag)) {
			return;
		}
		ImageSpan[] images = output.getSpans(0, output.length(), ImageSpan.class);
		for (ImageSpan image : images) {
			final String src = image.getSource();
			// https sources also pass the startsWith test.
			if (src == null || !src.startsWith("http") || src.contains("/emot/")) {
				continue;
			}
			output.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(src));
					// NEW_TASK lets the start work from a non-activity context; a missing viewer
					// is swallowed by the catch.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						context.startActivity(intent);
					} catch (Exception e) {
					}
				}
			}, output.getSpanStart(image), output.getSpanEnd(image), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
