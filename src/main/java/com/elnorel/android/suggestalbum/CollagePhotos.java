package com.elnorel.android.suggestalbum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.WindowManager;

import com.elnorel.android.util.PhotoUtility;
import com.elnorel.android.util.Utils;

import java.util.ArrayList;

/**
 * Builds collages as equal-width vertical cells on a canvas twice as wide as it is high.
 */
public class CollagePhotos {

	/**
	 * Create a collage from a list of images, placed side by side in a bitmap
	 * that is half as high as it is wide.
	 * @param context
	 * @param filePaths
	 * @return Bitmap
	 */
	@SuppressLint("NewApi")
	public static Bitmap createCollage(Context context, ArrayList<String> filePaths){
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth;
		if(Build.VERSION.SDK_INT>=13){
			//use non-deprecated api to get width
			Point screenSize=new Point();
			wm.getDefaultDisplay().getSize(screenSize);
			screenWidth=screenSize.x;
		}
		else{
			//use old api to get width
			screenWidth=wm.getDefaultDisplay().getWidth();
		}	
		final int imageCount = filePaths.size();
		// The width is capped at both the screen width and 450dp. Example: a 1080px screen at
		// density 3 gives min(1080, 1350) = 1080, so the canvas is 1080x540 and three images get
		// 360px cells.
		int outWidth=Math.min(screenWidth, Utils.dpToPx(context, 450));
		int outHeight = outWidth/2;
		Bitmap canvasBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(canvasBitmap);
		// filePaths must not be empty, because the image count divides the width.
		int imageWidth = outWidth/imageCount;
		BitmapFactory.Options bitOptions = new BitmapFactory.Options();
		if(Build.VERSION.SDK_INT >=10){
			bitOptions.inPreferQualityOverSpeed=false;
		}
		bitOptions.inPurgeable=true;
		bitOptions.inPreferredConfig= Bitmap.Config.RGB_565;
		
		Paint linePaint = new Paint();
		linePaint.setColor(context.getResources().getColor(android.R.color.black));
		linePaint.setStrokeWidth(Utils.dpToPx(context, 2));
		
		for(int i=0;i<filePaths.size();i++){
			String filePath = filePaths.get(i);
			
			// This first pass reads only outWidth and outHeight, so the sample size can be chosen
			// before any pixels are allocated. The same options object is reused, so this flag
			// must be set again on every iteration.
			bitOptions.inJustDecodeBounds=true;
			BitmapFactory.decodeFile(filePath, bitOptions);
			
			PointF fitScale = computeFitScale(bitOptions,imageWidth,outHeight);
			bitOptions.inSampleSize = PhotoUtility.calculateInSampleSize(bitOptions, fitScale.x, fitScale.y);
			bitOptions.inJustDecodeBounds=false;
			Bitmap elementBitmap =BitmapFactory.decodeFile(filePath, bitOptions);
			
			if(elementBitmap ==  null){
				continue;
			}
			
			Bitmap fittedBitmap = fitBitmapToCell(elementBitmap, fitScale, outHeight, imageWidth);
			if(fittedBitmap==null){
				elementBitmap.recycle();
				continue;
			}
			
			// The position comes from the list index. A file that fails to decode leaves its cell
			// unpainted rather than shifting the later images left.
			int left = i*imageWidth;
			Rect destRect = new Rect(left,0,left+imageWidth,outHeight);
			canvas.drawBitmap(fittedBitmap, null,destRect, null);
			elementBitmap.recycle();
			fittedBitmap.recycle();
			
			/*draw a black line between the images*/
			if(i>0){
				canvas.drawLine(left, 0,left, outHeight,linePaint);
			}
		}
		return canvasBitmap;
	}
	
	public static Bitmap fitBitmapToCell(Bitmap bitmap,PointF fitScale, int height, int width){
		float scaledWidth = fitScale.x;
		float scaledHeight = fitScale.y;
		// With a covering size the offsets go negative, which crops both sides equally. Example:
		// 720 wide in a 360 cell starts at -180.
		float left = (width - scaledWidth )/2;
		float top = (height - scaledHeight)/2;
		RectF targetRect = new RectF(left,top,left + scaledWidth, top +scaledHeight);
		
		// Without a known config no matching output bitmap can be created, so null tells the
		// caller to skip this image.
		if(bitmap==null || bitmap.getConfig()==null){
			return null;
		}
		
		Bitmap outputBitmap  = Bitmap.createBitmap(width, height,bitmap.getConfig());
		Canvas canvas = new Canvas(outputBitmap);
		canvas.drawBitmap(bitmap, null, targetRect, null);
		return outputBitmap;
	}
	
	/**
	 * Compute the size the image must be scaled to so that it covers
	 * the desired width and height while respecting the aspect ratio
	 * @param bitOptions
	 * @param width
	 * @param height
	 * @return the scaled width and height.
	 */
	public static PointF computeFitScale(BitmapFactory.Options bitOptions,int width, int height){
		int imageWidth = bitOptions.outWidth;
		int imageHeight = bitOptions.outHeight;
		
		// The larger ratio is chosen so the image covers the cell and overflows in one direction.
		// Example: 4000x3000 into 360x540 gives ratios 0.09 and 0.18, so the result is 720x540.
		float widthScale =(float) width/imageWidth;
		float heightScale = (float) height/imageHeight;
		
		float commonScale = Math.max(widthScale, heightScale);
		return new PointF(imageWidth*commonScale,imageHeight*commonScale);
	}
}
