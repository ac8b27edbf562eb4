/*
 * Launches the device camera to write a photo into a new file, then turns that file into a
 * cropped, compressed JPEG and a thumbnail stored on an SvcPhoto. dispatchCameraIntent3 must run
 * first: it stores the photo object, creates the file and records its path on the photo, and
 * processPhoto reads that path once the camera activity has returned to the fragment. processPhoto
 * waits for the file to finish being written, turns the image upright from its EXIF tag, crops a
 * centred window, lowers JPEG quality until the result fits 120000 bytes, and then asks the media
 * scanner to index the file.
 */
package com.valdetec.swiftapp.listitem;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.valdetec.lib.model.SvcPhoto;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoCapture
{
	/**
	 * Static, so every instance shares it; it stays null until the first constructor runs, and
	 * each constructor writes the same simple name.
	 */
	@SuppressWarnings("unused")
	private static String                 className;
	/**
	 * Set by dispatchCameraIntent3 or setPhoto; setPic3 reads its file name and writes the photo,
	 * thumbnail, sizes and id back into it.
	 */
	private              SvcPhoto         photo;
	private              Fragment         fragment;
	private              Activity         activity;


	//-----------------------------------------------------------------------------------------------------------------
	public PhotoCapture(Activity activity, Fragment fragment)
	{
		className = getClass().getSimpleName();
		this.activity = activity;
		this.fragment = fragment;
	}


	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * reads the EXIF orientation of the image file and returns the rotation in degrees
	 */
	private int getRotation3(String filePath)
	{
		// Any tag other than the three rotations, including the flip values or a missing tag,
		// leaves 0, as does a failed read.
		int rotate = 0;

		try
		{
			File imageFile = new File(filePath);
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
			}
		}
		catch (IOException e)
		{
			Log.i("SwiftApp", className + ".getRotation()-->IOException<" + e.getMessage() + ">");
		}

		return rotate;
	}


	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * scales the bitmap and returns it JPEG-compressed with the given quality
	 */
	private byte[] scaledImage2(Bitmap bitmap, int destWidth, int destHeight, boolean highq, int quality)
	{
		// Returned as null when an IOException is caught.
		byte[] image = null;

		try
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			// For the full photo setPic3 passes the crop's own size, so only the JPEG quality
			// changes between its calls; for the thumbnail the crop shrinks to 400x500 or 500x400.
			bitmap = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, highq);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
			image = stream.toByteArray();
			stream.close();
		}
		catch (IOException e)
		{
			Log.i("SwiftApp", className + ".scaledImage(...)--->IOException<" + e.getMessage() + ">");
			e.printStackTrace();
		}

		return image;
	}


	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * creates and returns a temporary image file
	 */
	private File createImageFile() throws IOException
	{
		String imageFileName = "IMG_";
		String timeStamp = new SimpleDateFormat(Codes.DateFormatPattern.YY_MM_DD_HH_MM_SS.getLabel()).format(new Date());

		imageFileName += timeStamp;
		File directory = getImgDir2();

		// createTempFile puts a generated part between the prefix and the .jpg suffix, so two
		// captures in the same second still get distinct files; a null directory makes it use the
		// system temp directory.
		File imageF = File.createTempFile(imageFileName, ".jpg", directory);
		// The file is marked for deletion when the virtual machine terminates normally.
		imageF.deleteOnExit();

		return imageF;
	}


	//-----------------------------------------------------------------------------------------------------------------
	private File getImgDir2()
	{
		// Stays null if a NullPointerException is caught; the result of getExternalFilesDir is
		// returned as is.
		File directory = null;

		try
		{
			String state = Environment.getExternalStorageState();

			// With mounted external storage the public DCIM subfolder is used and created if
			// absent; otherwise the app's own DCIM folder is used.
			if (Environment.MEDIA_MOUNTED.equals(state))
			{
				directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "SwiftAppUserPhoto");
				if (!directory.exists())
					directory.mkdirs();
			}
			else
				directory = activity.getExternalFilesDir(Environment.DIRECTORY_DCIM);
		}
		catch (NullPointerException npe)
		{
			Log.i("SwiftApp", className + ".getImgDir()---------->Failed to create directory<" + npe.getMessage() + ">");
		}

		return directory;
	}


	//-----------------------------------------------------------------------------------------------------------------
	private void setPic3()
	{
		Bitmap bitmap;
		File photoFil = new File(photo.getFileName());

		if (photoFil.length() == 0)
		{
			// wait until the camera app has finished writing the file
			try
			{
				long currentSize = photoFil.length();
				int  i = 0;

				// Up to six one-second waits for the first bytes, while i runs 0 to 5; a file
				// still empty after that fails to decode below, and only a log line is written.
				while (currentSize == 0 && i++ < 6)
				{
					Thread.sleep(1000);
					currentSize = photoFil.length();
				}

				// Then keeps sleeping one second at a time while the size still grows, and stops
				// once two readings a second apart match; all of this blocks the calling thread.
				long prevSize = currentSize;
				Thread.sleep(1000);
				currentSize = photoFil.length();

				while (prevSize < currentSize)
				{
					Thread.sleep(1000);
					prevSize = currentSize;
					currentSize = photoFil.length();
				}
			}
			catch (InterruptedException ie)
			{
				Log.i("SwiftApp", className + ".setPic()-->InterruptedException<"+ie.getMessage()+">");
			}
		}

		if ((bitmap = BitmapFactory.decodeFile(photo.getFileName())) != null)
		{
			// Rotation comes before sizing so the crop works on upright sides; a 4000x3000 image
			// tagged 90 becomes 3000x4000.
			int degrees = getRotation3(photo.getFileName());

			if (degrees == 90 || degrees == 180 || degrees == 270)
			{
				Matrix matrix = new Matrix();
				matrix.postRotate(degrees);        // rotate the Bitmap
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}

			int bitWidth  = bitmap.getWidth();
			int bitHeight = bitmap.getHeight();
			int thbWidth  = 0;
			int thbHeight = 0;

			// for postrait size
			int PHOTO_WIDTH     = 1536;
			int PHOTO_HEIGHT    = 1920;
			int THUMBNAIL_WIDTH = 400;
			int THUMBNAIL_HEIGHT= 500;
			int xpos            = 0;
			int ypos            = 0;

			// for landscape
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				PHOTO_WIDTH      = 1920;
				PHOTO_HEIGHT     = 1536;

				// In landscape the target becomes 1920x1536 and the measured sides are used as they
				// are for the comparisons that follow.
			}

			// pick a 4:5 crop area centred in the bitmap
			if (bitWidth >= PHOTO_WIDTH && bitHeight >= PHOTO_HEIGHT)
			{
				// Portrait target with a 3000x4000 bitmap gives a 1536x1920 crop at
				// x=(3000-1536)/2=732, y=(4000-1920)/2=1040; in landscape this branch gives a 5:4
				// crop of 1920x1536.
				thbWidth  = PHOTO_WIDTH;
				thbHeight = PHOTO_HEIGHT;
				xpos = (bitWidth  - PHOTO_WIDTH)/2;
				ypos = (bitHeight - PHOTO_HEIGHT)/2;
			}
			else if (bitWidth >= PHOTO_WIDTH && bitHeight < PHOTO_HEIGHT)
			{
				// Height limits here: a 2000x1500 bitmap with the portrait target gives a
				// 1200x1500 crop at x=400.
				thbHeight = bitHeight;
				thbWidth  = (int)((float) thbHeight * 0.8);
				xpos = (bitWidth-thbWidth)/2;
				ypos = 0;
			}
			else if (bitWidth < PHOTO_WIDTH && bitHeight >= PHOTO_HEIGHT)
			{
				// Width limits here: a 1000x2000 bitmap gives a 1000x1250 crop at y=375.
				thbWidth  = bitWidth;
				thbHeight = (int)((float) thbWidth * 1.25);
				xpos = 0;
				ypos = (bitHeight - thbHeight)/2;
			}
			else if (bitWidth < PHOTO_WIDTH && bitHeight < PHOTO_HEIGHT)
			{
				// Full height is tried first: a 1200x900 bitmap gives a 720x900 crop at x=240.
				thbHeight = bitHeight;
				thbWidth  = (int)((float) thbHeight * 0.8);

				if (bitWidth > thbWidth)
					xpos = (bitWidth-thbWidth)/2;
				else
					xpos = 0;

				ypos = 0;

				// see if 0.8 is too big
				if (thbWidth > bitWidth)
				{
					// When 0.8 of the height is wider than the bitmap, full width is used instead:
					// 600x900 gives a 600x750 crop at y=75.
					thbWidth = bitWidth;
					thbHeight = (int)((float) thbWidth * 1.25);
					xpos = 0;

					if (bitHeight > thbHeight)
						ypos = (bitHeight - thbHeight)/2;
					else
						ypos = 0;
				}
			}

			Bitmap scaled;
			// If the centred window would pass the right edge, or pass the bottom edge, the crop
			// starts from the top-left corner.
			if ((xpos+thbWidth) > bitWidth || (ypos+thbHeight) > bitHeight)
			{
				scaled = Bitmap.createBitmap(bitmap, 0, 0, thbWidth, thbHeight);
			}
			else
			{
				scaled = Bitmap.createBitmap(bitmap, xpos, ypos, thbWidth, thbHeight);
			}

			byte[] photo2 = scaledImage2(scaled, thbWidth, thbHeight, true, 100);
			// Tracks the quality behind photo2, going 100, 95, 90 and so on, so after the loop it
			// holds the first value whose output fit, which the thumbnail then reuses.
			int quality = 100;

			// lower the quality until the photo fits the size limit
			while (photo2.length > 120000)
			{
				quality -= 5;
				photo2 = scaledImage2(scaled, thbWidth, thbHeight, true, quality);
			}

			// The id is the absolute value of a random long from SaUtil.
			long photoIdL = SaUtil.nextRandomLong();
			photo.setSvcPhotoId(Math.abs(photoIdL));
			photo.setPhoto(photo2);
			photo.setPhotoSize(photo2.length);

			// The thumbnail keeps the crop's ratio at 400x500 (500x400 for a 5:4 crop) and reuses
			// the quality the loop ended on.
			byte[] thumbnail = (thbWidth > thbHeight)
					? scaledImage2(scaled,THUMBNAIL_HEIGHT,THUMBNAIL_WIDTH,true,quality)
					: scaledImage2(scaled,THUMBNAIL_WIDTH,THUMBNAIL_HEIGHT,true,quality);
			photo.setThumbPhoto(thumbnail);
			photo.setThumbSize(thumbnail.length);
		}
		else
			Log.i("SwiftApp", className + ".setPic()-->bitmap is null!");
	}


	//-----------------------------------------------------------------------------------------------------------------
	private void notifyMediaScanner()
	{
		// Sends the file's URI to the media scanner so the new image is indexed and shows up in
		// gallery apps.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(photo.getFileName());
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		activity.sendBroadcast(mediaScanIntent);
	}


	//-----------------------------------------------------------------------------------------------------------------
	public void dispatchCameraIntent3(final int actionCode, SvcPhoto photo)
	{
		// Stored before anything can fail, so processPhoto later works on this same object.
		this.photo = photo;
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		try
		{
			File file = createImageFile();
			if (file != null)
			{
				// The path is recorded before launching because the camera is told where to write
				// and returns no file name; processPhoto reads it back from here.
				photo.setFileName(file.getAbsolutePath());
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

				// If no activity can handle the capture intent, nothing is launched, but the file
				// name stays set.
				if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null)
				{
					// Started from the fragment, so the result tagged with actionCode goes to that
					// fragment.
					fragment.startActivityForResult(takePictureIntent, actionCode);
				}
			}
		}
		catch (IOException ioe)
		{
			Log.i("SwiftApp", className + ".dispatchCameraIntent(int actionCode, SvcPhoto svcPhoto)--->IOException<" + ioe.getMessage() + ">");
			// Clearing the name makes processPhoto skip this capture.
			photo.setFileName(null);
		}
	}


	public void processPhoto()
	{
		// A null file name, as left by a failed file creation, makes this do nothing; photo itself
		// must already be set.
		if (photo.getFileName() != null)
		{
			setPic3();
			notifyMediaScanner();
		}
	}



	//-----------------------------------------------------------------------------------------------------------------
	public void setPhoto(SvcPhoto photo) { this.photo = photo; }
}
