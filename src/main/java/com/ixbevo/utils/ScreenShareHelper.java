/*
 * Shows a share dialog anchored to the bottom of the screen and shares the bitmap last passed to
 * show to Sina Weibo or WeChat. The dialog is built once in the constructor, with this object as
 * the click listener for its four buttons. The context is held weakly, so show and the share
 * actions depend on it still being available.
 */
package com.ixbevo.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.ixbevo.weatheron.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.lang.ref.WeakReference;

/**
 * 分享控制者
 * 
 */

public class ScreenShareHelper implements View.OnClickListener 
{
	private static final String TAG = "ShareController";
	/**
	 * A weak reference does not keep the context alive; getContext returns null once it has been
	 * collected.
	 */
	private WeakReference<Context> contextRef;
	private Bitmap bitmap;

	private Dialog dialog;
	
	public ScreenShareHelper(Context context) 
	{
		contextRef = new WeakReference<Context>(context);
		initDialog(contextRef.get());
	}

	private Context getContext() 
	{
		return contextRef.get();
	}

	private void initDialog(Context context) 
	{
		dialog = new Dialog(context, R.style.weatherDialog);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setContentView(R.layout.share_pop_view);

		dialog.findViewById(R.id.share_sina).setOnClickListener(this);
		dialog.findViewById(R.id.share_wxcircle).setOnClickListener(this);
		dialog.findViewById(R.id.share_wxfriend).setOnClickListener(this);

		dialog.findViewById(R.id.share_close).setOnClickListener(this);
	}

	/**
	 * The bitmap is stored even when the dialog cannot be shown, and the next share click uses it.
	 */
	public void show(Context context, Bitmap bitmap) 
	{
		this.bitmap = bitmap;
		if (getContext() != null) 
		{
			if (dialog != null) 
			{
				if (!dialog.isShowing()) 
				{
					dialog.show();
				}
			}
		}
		else {
			Log.e(TAG, "context is null");
		}
	}
	
	public void dismiss() 
	{
		if (dialog != null && dialog.isShowing()) 
		{
			dialog.dismiss();
		}
	}


	@Override
	public void onClick(View v) 
	{
		// Dismissing first means every button, including close, hides the dialog before any share
		// starts.
		dismiss();
		switch (v.getId()) 
		{
		case R.id.share_sina:
			//分享到新浪微博
			UMImage image = new UMImage(getContext(), bitmap);
			// The stored context is cast to Activity, so the Sina share needs the helper to be
			// built with an Activity.
			new ShareAction((Activity) getContext())  
		    .setPlatform(SHARE_MEDIA.SINA)  
		    .withText(getContext().getString(R.string.app_name)) 
		    .withMedia(image)  
		    .share();
			break;
		case R.id.share_wxcircle:
			//将bitmap分享到微信朋友圈
			AppUtils.shareImageToWeChat(getContext(), bitmap, "", true);
			break;
		case R.id.share_wxfriend:
			AppUtils.shareImageToWeChat(getContext(), bitmap, "", false);
			break;
		default:
			break;
		}
	}
	

}
