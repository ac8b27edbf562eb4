/*
 * Binds one SvcPhotoVw to a grid cell view: the constructor at once decodes the stored thumbnail
 * into the cell's image and installs two touch handlers. Releasing on the thumbnail opens
 * PhotoViewDialog with a copy of the full photo bytes and the record's metadata as JSON; releasing
 * on the delete icon opens PhotoDeleteDialog with a metadata copy. Both dialogs get records from
 * copyPhoto, which carry identifying fields but no image bytes.
 */
package com.valdetec.swiftapp.listitem;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.valdetec.lib.model.SvcPhotoVw;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.dialog.PhotoDeleteDialog;
import com.valdetec.swiftapp.dialog.PhotoViewDialog;
import com.valdetec.swiftapp.handlers.ColorFilterTouchListener;
import com.valdetec.swiftapp.handlers.PressStateListener;

//=====================================================================================================================
public class PhotoThumbBinder
{
	private             Activity         activity;
	private             View             view;
	private             SvcPhotoVw       photo;

	/**
	 * One Gson instance, built by SaUtil and shared by all binders.
	 */
	private static final Gson     gson = SaUtil.createGson();


	//-----------------------------------------------------------------------------------------------------------------
	public PhotoThumbBinder(Activity activity, View view, SvcPhotoVw photo)
	{
		this.activity = activity;
		this.view = view;
		this.photo = photo;
		// Views are wired during construction, so view must already contain both image views and
		// photo must hold a thumbnail.
		setupViews();
	}


	//-----------------------------------------------------------------------------------------------------------------
	private void setupViews()
	{
		Drawable press = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
		ImageView thumbImg = (ImageView)view.findViewById(R.id.svcPhotoFragGvThumbImg);
		ImageView delImg = (ImageView)view.findViewById(R.id.svcPhotoFragGvDelImg);
		byte[] thumbnail = photo.getThumbPhoto();

		thumbImg.setImageBitmap(BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
		thumbImg.setOnTouchListener(new ColorFilterTouchListener(new ColorFilterTouchListener.ReleaseCallback()
		{
			@Override
			public void onRelease()
			{
				openPhotoDetail();
			}
		}));

		delImg.setOnTouchListener(new PressStateListener(null, press, new PressStateListener.ReleaseCallback()
		{
			@Override
			public void onRelease()
			{
				PhotoDeleteDialog.newInstance(copyPhoto(), 0, null).show(activity.getFragmentManager(), "Cfm");
			}
		}));
	}


	//-----------------------------------------------------------------------------------------------------------------
	private void openPhotoDetail()
	{
		byte[]  realPhotoByte       = photo.getPhoto();
		// The full image is copied into a new array so the bundle does not hold the model's own
		// array.
		int     realPhotoLength     = realPhotoByte.length;
		byte[]  realphoto           = new byte[realPhotoLength];
		System.arraycopy(photo.getPhoto(),0,realphoto,0, realPhotoLength);
		Bundle bundle = new Bundle();
		bundle.putByteArray("Photo_Key", realphoto);
		// The JSON holds only what copyPhoto copies, so the image bytes travel once, under
		// Photo_Key.
		bundle.putString("Content_Key", gson.toJson(copyPhoto()));

		PhotoViewDialog.newInstance(bundle).show(activity.getFragmentManager(), PhotoViewDialog.class.getSimpleName());
	}


	//------------------------------------------------------------------------------
	private SvcPhotoVw copyPhoto()
	{
		// Copies seven identifying fields; the photo and thumbnail bytes are not copied and stay
		// unset.
		SvcPhotoVw svcPhotoVw = new SvcPhotoVw();
		svcPhotoVw.setSvcPhotoId(photo.getSvcPhotoId());
		svcPhotoVw.setSvcReqId(photo.getSvcReqId());
		svcPhotoVw.setReqName(photo.getReqName());
		svcPhotoVw.setRsrcType(photo.getRsrcType());
		svcPhotoVw.setRefId(photo.getRefId());
		svcPhotoVw.setSvcUserId(photo.getSvcUserId());
		svcPhotoVw.setReqDt(photo.getReqDt());

		return svcPhotoVw;
	}
}
