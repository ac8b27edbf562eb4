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

import com.valdetec.lib.model.UserPhotoRaw;
import com.valdetec.lib.util.Codes.DateFormatPattern;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One shared instance. Each getInstance call replaces its activity and fragment, so the last
 * caller's are used.
 */
public class CameraPhotoHelper {
	private static CameraPhotoHelper instance; 
	private static String TAG; 
	private Activity activity; 
	private Fragment fragment; 
	private byte [] photoBytes, thumbBytes; 
	private String imagePath; 
	
	private CameraPhotoHelper(){
		TAG = this.getClass().getSimpleName(); 
	}
	
	public static CameraPhotoHelper getInstance(Activity activity, Fragment fragment){
		if(instance == null){
			instance = new CameraPhotoHelper(); 
		}
		
		instance.activity = activity; 
		instance.fragment = fragment; 
		return instance; 
	}
	
	/**
	 * Maps the EXIF orientation to degrees. Other tag values, or a read failure, give 0.
	 */
	private int getRotation2(String imagePath){  
        int orientation = 0; 
        try { 
           File imgFile = new  File(imagePath);            
            ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath() );
            int orientDegree = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    		switch (orientDegree) { 
    			case ExifInterface.ORIENTATION_NORMAL: 
    				orientation = 0; break; 
    			case ExifInterface.ORIENTATION_ROTATE_90: 
    				orientation = 90; break; 
    			case ExifInterface.ORIENTATION_ROTATE_180: 
    				orientation = 180; break; 
    			case ExifInterface.ORIENTATION_ROTATE_270: 
    				orientation = 270; break; 
    		}    
        } catch (IOException e1) {
            Log.i("SwiftApp", TAG + ".getRotation(...)--->IOException<" + e1.getMessage()+">");           
        }
     
        return orientation;
	}
	
	/**
	 * Returns null if compression throws IOException.
	 */
	private byte [] scaledImage(Bitmap bmImg, int width, int height, boolean filter, int compressionLevel){
		byte [] imgBytes = null; 
		
		try { 
			ByteArrayOutputStream baos= new ByteArrayOutputStream();
			Bitmap scaledImage = Bitmap.createScaledBitmap(bmImg, width, height, filter); 
			scaledImage.compress(Bitmap.CompressFormat.JPEG,compressionLevel, baos); 
			
			imgBytes =  baos.toByteArray(); 
			baos.close();
		}catch(IOException io){ 
			Log.i("SwiftApp", TAG + ".scaledImage(...)--->IOException<" + io.getMessage()+">");
		      io.printStackTrace();
		}		
		
		return imgBytes; 
	}
	
	/**
	 * Returns null when no image directory is available. createTempFile adds a random part between
	 * the timestamp prefix and ".jpg".
	 */
	private File createImageFile() throws IOException { 
		// Create an image file name
		String timeStamp = new SimpleDateFormat(DateFormatPattern.YY_MM_DD_HH_MM_SS.getLabel()).format(new Date());
		String imageFileName = "IMG_" + timeStamp + "_";	//prefix 
		File imgDir = getImageDir();		//directory 
		File image = null; 
		
		if(imgDir != null){
				image = File.createTempFile( 
					imageFileName,  /* prefix */
					".jpg",         /* suffix */
					imgDir      /* directory */);
		}
		
		return image; 
	}
	
	/***
	 * 
	 * Returns the public DCIM photo folder, or the app's own DCIM folder 
	 * when external storage isn't mounted. 
	 */
	private File getImageDir(){
		File imgDir = null; 
		
		try { 		
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			    imgDir = new File(dir, "SwiftAppUserPhoto");                
	            
			    if (!imgDir.exists()) {
			    	imgDir.mkdirs();
	            }
		    	
			}else{
		    	imgDir = activity.getExternalFilesDir(Environment.DIRECTORY_DCIM);
		    }
						
		}catch(NullPointerException npx){
			Log.i("SwiftApp", TAG + ".getImgDir()---------->Failed to create directory<" + npx.getMessage()+">");
		}
		
		return imgDir;
	}
	
	/**
	 * Needs imagePath set by dispatchCameraIntent2.
	 */
	private void setPic2(){
		File img = new File(imagePath); 
		// The camera may still be writing the file. Wait up to 6 seconds for it to become
		// non-empty, then keep waiting a second at a time while it grows.
		if(img.length() == 0){
			try{
				long size1 = img.length(); 
				int iter = 0; 
				while(size1 == 0 && iter < 6){
					iter++; 				
					Thread.sleep(1000L); //milliseconds
					size1 = img.length();
				}
				
				Thread.sleep(1000L);
				long size2 = img.length(); 
				while(size1 < size2){
					Thread.sleep(1000L);
					size1 = size2; 
					size2 = img.length(); 
				}
				
			}catch(InterruptedException ix){ 
				Log.i("SwiftApp", TAG + ".setPic()-->InterruptedException<" + ix.getMessage()+">");
			}
		}
		
		Bitmap bm = BitmapFactory.decodeFile(imagePath);
		
		if (bm != null){
			int rotation = getRotation2(imagePath); 			
			if(rotation == 90 || rotation == 180 || rotation == 270){ 
				Matrix m = new Matrix(); 		
				m.postRotate(rotation); 
	
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true); 
			}
			
			//Scale and Compress the Image 
			int targetHeight, targetWidth, imgHeight = bm.getHeight(), imgWidth = bm.getWidth(),
					startTop = 0, startLeft= 0;; 			
			
			//Calculate the centered area if the given image is bigger than the required height or width 
			//Portrait is set to default if orientation if indeterminate 
			if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				// Landscape uses a wide target frame; the image sides stay as decoded so the crop
				// matches the bitmap. Both targets are 4:5 or 5:4 (1536/1920 = 0.8).
				targetHeight = 1536; 
				targetWidth = 1920; 			
			}else{
				targetHeight = 1920; 
				targetWidth = 1536; 
			}					
			
			//Create crop area of image size based on percentage dimension of target size 
			if(imgHeight >= targetHeight && imgWidth >= targetWidth){ 				
				startLeft = (imgWidth - targetWidth)/2;
				startTop = (imgHeight -targetHeight)/2; 		
				
			//Create a thumbnail size crop area based on image size						
			}else if(imgHeight < targetHeight && imgWidth >= targetWidth){
				// Too short: the width is cut to 0.8 of the height to keep 4:5. For example, 1000
				// high and 2000 wide gives 800 wide, starting at 600.
				targetWidth = (int) (0.8 * (float) imgHeight); 
				startLeft = (imgWidth - targetWidth)/2; 				
				startTop = 0;				
				targetHeight = imgHeight; 
				
			}else if(imgHeight >= targetHeight && imgWidth < targetWidth){
				// Too narrow: the height becomes 1.25 of the width. For example, 1000 wide and
				// 3000 high gives 1250 high, starting at (3000-1250)/2 = 875.
				targetHeight = (int) (1.25 * (float) imgWidth);
				startTop = (imgHeight - targetHeight)/2; 				
				startLeft = 0; 										
				targetWidth = imgWidth; 
				
			}else if (imgHeight < targetHeight && imgWidth < targetWidth){				
				// Both smaller: a 4:5 crop that fits. For example, 1000 by 1000 gives width 800
				// from left 100 at full height. If 0.8 of the height is wider than the image, the
				// height comes from 1.25 of the width instead.
				targetWidth = (int) (0.8 * (float) imgHeight);				
				startLeft = imgWidth > targetWidth ? (imgWidth - targetWidth)/2 : 0; 
				startTop = 0; 
				
				if(targetWidth > imgWidth){ 
					targetHeight = (int) (1.25 * (float) imgWidth);
					
					if(imgHeight > targetHeight){ 
						startTop = (imgHeight - targetHeight)/2; 
						
					}else {
						startTop = 0; 							
					}				
					startLeft = 0;
					targetWidth = imgWidth; 
					
				}else{
					targetHeight = imgHeight; 
				}							
			}
			
			//Take the rotated image above and thereafter return to us a modified image			
			Bitmap scaledBmImg = null; 
			// A crop may end exactly at the right or bottom edge; one that does not fit is taken
			// from the top-left.
			if((startLeft + targetWidth) <= imgWidth && (startTop + targetHeight) <= imgHeight){
				scaledBmImg = Bitmap.createBitmap(bm, startLeft, startTop, targetWidth, targetHeight); 				
			}else{
				scaledBmImg = Bitmap.createBitmap(bm, 0, 0, targetWidth, targetHeight); 				
			}
			
			//As long the resulting byte size is bigger than 120000 bytes lower the 
			//JPEG quality stepwise by 5 until it is met
			photoBytes = scaledImage(scaledBmImg, targetWidth, targetHeight, true, 100);			
			int compressQuality = 100; 
			
			// Each pass recompresses the same bitmap with quality lowered by 5.
			while(photoBytes.length > 120000){
				compressQuality = compressQuality-5; 
				photoBytes = scaledImage(scaledBmImg, targetWidth, targetHeight, true, compressQuality);
			}
			
			// The thumbnail is 400 by 500 (500 by 400 for a 5:4 crop), the same ratio as the crop,
			// at the final quality of the photo.
			thumbBytes = targetWidth > targetHeight
					? scaledImage(scaledBmImg, 500, 400, true, compressQuality)
					: scaledImage(scaledBmImg, 400, 500, true, compressQuality);
		}else{
			Log.i("SwiftApp", TAG + ".setPic()->bitmap is null");
		}
	}
	
	/**
	 * Returns an empty UserPhotoRaw when no path was recorded or the bitmap could not be decoded.
	 */
	public UserPhotoRaw buildUserPhoto(){
		UserPhotoRaw rawPhoto = new UserPhotoRaw(); 
		
		if(imagePath != null){ 
			setPic2(); 
			if(thumbBytes != null && photoBytes != null){
				rawPhoto.setFileName(imagePath);
				rawPhoto.setThumbPhoto(thumbBytes);
				rawPhoto.setPhoto(photoBytes);
			}	
		}
		
		return rawPhoto; 
	}
	
	/**
	 * Records the target path before the camera starts so buildUserPhoto can read it later. On
	 * IOException the path is cleared.
	 */
	public void dispatchCameraIntent2(int cameraCode) { 
		Intent imgIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photoFile = null;
		
		try{			
			photoFile = createImageFile();
			if(photoFile == null){
				throw new IOException("No image directory available");
			}
			imagePath = photoFile.getAbsolutePath(); 
			// The camera writes the full-size image to this file instead of returning a thumbnail.
			imgIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

			if(imgIntent.resolveActivity(activity.getPackageManager())!= null){
				fragment.startActivityForResult(imgIntent, cameraCode);					
			}else{
				Log.i("SwiftApp", TAG + ".dispatchCameraIntent(int actionCode)--->imgIntent.resolveActivity(activity.getPackageManager()) is NULL");
			}			
			
		}catch(IOException xi){ 
			Log.i("SwiftApp", TAG + ".dispatchCameraIntent(int actionCode)--------->IOException<" + xi.getMessage()+">");
			this.imagePath = null;
		}
	}
}
