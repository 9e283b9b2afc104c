/*
 * Turns text and image files into OpenGL textures and keeps them in a reference-counted cache.
 * createWithText measures the text, shortens it with "..." to fit a width limit, draws it at the
 * top left of a transparent power-of-two bitmap and uploads it through the shared static gl.
 * createFromAsset reads a file or raw resource whole and hands the bytes to native code for
 * decoding. Both look up their key first and hand back the cached entry on a repeat, and
 * releaseByID lowers the count, deleting the GL texture when it reaches zero. getTextSize repeats
 * the measuring steps without drawing or uploading.
 */
package com.brarevio.viewer;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import com.brarevio.nativeinterface.BNNativeProxy;
import com.brarevio.nativeinterface.BNTextureInfo;
import com.brarevio.nativeinterface.IBNTextureLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL10;

public class BNTextureLoader extends IBNTextureLoader {

	/**
	 * Every GL call here goes through this shared handle, so it must be set before createWithText
	 * or releaseByID runs.
	 */
	static GL10 gl = null;
	
	private Resources mResource = null;
	private BNNativeProxy mRenderCaps = null;
	
	/**
	 * 以"文件全路径"　或 "字体名+文字+字号+颜色+最大宽度" 为key 
	 */
	private Hashtable<String, BNTextureInfo> textureIDHash = null;

	public BNTextureLoader(Resources res, BNNativeProxy capsProxy) {
		super(0L);
		mResource = res;
		mRenderCaps = capsProxy;
		
		textureIDHash = new Hashtable<String, BNTextureInfo>();
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarevio.nativeinterface.IBNTextureLoader#releaseByID(int)
	 */
	@Override
	public boolean releaseByID(int textureId) {
		// The entry is found by a linear scan over all keys, since the cache is keyed by name
		// rather than id. It returns true when the id was found, even if other references keep the
		// texture alive, and false for an id this loader never cached.
		Enumeration<String> e = textureIDHash.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			BNTextureInfo texInfo = textureIDHash.get(key);
			if ((texInfo != null) && (textureId == texInfo.textureID)) {
				texInfo.refCount--;
				// Only the last release removes the entry and frees the GL texture.
				if (texInfo.refCount == 0) {
					textureIDHash.remove(key);
					
					int[] textures = {textureId};
					gl.glDeleteTextures(1, textures, 0);

				}
				
				return true;
			}
		}
		
		return false;
	}

	
	private static Paint createTextPaint() {
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		// Opaque white; createWithText sets the real colour before drawing.
		textPaint.setARGB(0xff, 0xff, 0xff, 0xff);
		
		return textPaint;
	}

	/**
	 * Gives the sizes createWithText would produce, with textureID left at 0 and nothing drawn or
	 * cached. Unlike createWithText, an empty text gives a texture width of 0 here.
	 */
	public static BNTextureInfo getTextSize(String fontName, int fontSize, String text, int maxTextSize) {
		
		Paint tempPaint = createTextPaint();
		tempPaint.setTextSize(fontSize);
		tempPaint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
		
		// ascent() is negative above the baseline, so its negation rounded up is the baseline's y
		// offset, and adding the descent gives the line height.
		int baseline = (int) Math.ceil(-tempPaint.ascent());
		int textHeight = (int) Math.ceil(tempPaint.descent()) + baseline;
		int textWidth = (int) Math.ceil(tempPaint.measureText(text));
		
		int ellipsesWidth = (int) Math.ceil(tempPaint.measureText("..."));
		
		// Truncates only when maxTextSize is wider than "..."; a zero or smaller limit never
		// truncates. Example: 20 chars, width 200, limit 100 keeps 20 * 0.5 - 3 = 7 chars plus
		// "...", then measures again; a short text with a limit near "..." keeps only "...".
		while (maxTextSize > ellipsesWidth && maxTextSize < textWidth) {
			int keptChars = Math.max(0, (int) (text.length() * ((float) maxTextSize / textWidth) - 3.0F));
			text = text.substring(0, keptChars) + "...";
			textWidth = (int) Math.ceil(tempPaint.measureText(text));
		}
		
		// A legal texture size is power of two
		int texWidth;
		// n & (n - 1) is 0 only for a power of two or for 0, so such widths are kept. Other widths
		// round up by doubling: for 100, 99 & 100 = 96, so it goes 2, 4, ... up to 128.
		if (textWidth == 1 || (textWidth - 1 & textWidth) <= 0) {
			texWidth = textWidth;
		} else {
			texWidth = 1;
			do {
				texWidth *= 2;
			} while (texWidth < textWidth);
		}
		
		int texHeight;
		// The height is rounded the same way; a line height of 19 becomes 32.
		if (textHeight == 1 || (textHeight - 1 & textHeight) <= 0) {
			texHeight = textHeight;
		} else {
			texHeight = 1;
			do {
				texHeight *= 2;
			} while (texHeight < textHeight);
		}
		
		BNTextureInfo textureInfo = new BNTextureInfo();
		textureInfo.textureID = 0;
		textureInfo.width = texWidth;
		textureInfo.height = texHeight;
		textureInfo.textWidth = textWidth;
		textureInfo.textHeight = textHeight;

		return textureInfo;
	}

	
	@Override
	public BNTextureInfo createWithText(String fontName, int fontSize, int fontColour, String text, int maxTextSize) {
		
		// The key uses the text before truncation.
		String key = fontName + text + " " + fontSize + " " + fontColour + " " + maxTextSize;
		// A hit returns the same object after reuse(), so every caller shares one texture and must
		// release it by id. For example, font "sans", text "Hi", size 12, colour -1 and limit 0
		// give the key "sansHi 12 -1 0".
		if (textureIDHash.containsKey(key)) {
			BNTextureInfo texInfo = textureIDHash.get(key);
			if (texInfo != null) {
				texInfo.reuse();
			}
			
			return texInfo;
		}

		Paint tempPaint = createTextPaint();
		tempPaint.setTextSize(fontSize);
		tempPaint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
		
		int baseline =(int) Math.ceil(-tempPaint.ascent());
		int textHeight = baseline + (int) Math.ceil(tempPaint.descent());
		int textWidth = (int) Math.ceil(tempPaint.measureText(text));
		
		int ellipsesWidth = (int) Math.ceil(tempPaint.measureText("..."));

		while (maxTextSize > ellipsesWidth && maxTextSize < textWidth) {
			int keptChars = Math.max(0, (int) (text.length() * ((float) maxTextSize / textWidth) - 3.0F));
			text = text.substring(0, keptChars) + "...";
			textWidth = (int) Math.ceil(tempPaint.measureText(text));
		}
		
		// A legal texture size is power of two; an empty text gets a one-pixel-wide texture.
		int texWidth;
		if (textWidth == 1 || (textWidth - 1 & textWidth) <= 0) {
			texWidth = Math.max(textWidth, 1);
		} else {
			texWidth = 1;
			do {
				texWidth *= 2;
			} while (texWidth < textWidth);
		}
		
		int texHeight;
		if (textHeight == 1 || (textHeight - 1 & textHeight) <= 0) {
			texHeight = textHeight;
		} else {
			texHeight = 1;
			do {
				texHeight *= 2;
			} while (texHeight < textHeight);
		}		
		
		//设置画布的宽和高
		Bitmap theBitmap = Bitmap.createBitmap(texWidth, texHeight, Bitmap.Config.ARGB_8888);
		// The bitmap has the padded texture size; textWidth and textHeight below record the part
		// the text covers.
		Canvas canvas = new Canvas(theBitmap);
		theBitmap.eraseColor(Color.TRANSPARENT);
		
		tempPaint.setColor(fontColour);
		// The text is drawn at x 0 with y at the baseline, so the ascent touches the top edge and
		// the rest stays transparent.
		canvas.drawText(text, 0, baseline, tempPaint);
				
		int[] glTexID = new int[1];//保存生成的纹理id
		gl.glGenTextures(1, glTexID, 0);//产生一个纹理id
		
		int texName = glTexID[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texName);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);   //线性滤波
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);    //线性滤波
		
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);      //S轴的填充方式 
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);      //T轴的填充方式
        
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texName);
		// Uploads into the texture bound just above. The bitmap is recycled right after, because
		// GL keeps its own copy of the pixels.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, theBitmap, 0);//生成纹理
		theBitmap.recycle();        

        BNTextureInfo textureInfo = new BNTextureInfo();
        textureInfo.textureID = texName;
        textureInfo.width = texWidth;
        textureInfo.height = texHeight;
        textureInfo.textWidth = textWidth;
        textureInfo.textHeight = textHeight;
        
        // Only a successful creation is cached, under the untruncated key.
        textureIDHash.put(key, textureInfo);
        
        return textureInfo;
   }

	//从图片生成纹理
	@Override
	public BNTextureInfo createFromAsset(boolean isResource, String filename, boolean isMipped, float anisotropy, int isPackedBump) {
		
		// Image textures are cached under the file name as given, so one file reached by two
		// different paths gets two textures.
		if (textureIDHash.containsKey(filename)) {
			BNTextureInfo texInfo = textureIDHash.get(filename);
			if (texInfo != null) {
				texInfo.reuse();
			}
			
			return texInfo;
		}

		FileInputStream fis = null;
		try {
			
			long size = 0;
			if (isResource) {
				// With no type or package given, getIdentifier needs the full resource name. The
				// descriptor's length is the resource's size.
				AssetFileDescriptor fd = mResource.openRawResourceFd(mResource.getIdentifier(filename, null, null));
				fis  = fd.createInputStream();
				size = fd.getLength();
			} else {
				File file = new File(filename);
				fis = new FileInputStream(file);
				size = file.length();
			}


			// The whole file must fit in one array.
			if (size > Integer.MAX_VALUE) {
				return null;
			}

			byte[] texData = new byte[(int) size];
							
			// A single read must return every byte; a shorter read gives null rather than decoding
			// part of an image.
			if (fis.read(texData, 0, (int) size) != size) {
				return null;
			}

			// A null from native decoding is not cached, so a later call tries again.
			BNTextureInfo textureInfo = nativeCreateTexture(texData, isMipped, anisotropy, isPackedBump);
			
			if (textureInfo != null) {
				textureIDHash.put(filename, textureInfo);
				
				return textureInfo;
			} 
			
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// Closed on every path, a short read or failed decode too.
			try {
				if (fis != null) fis.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		return null;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Every texture is expected to be released before the loader is collected; any entry
			// left makes finalization throw.
			if (textureIDHash.size() != 0) {
				throw new AssertionError();
			}
		} finally {
			super.finalize();
		}
	}

	private native BNTextureInfo nativeCreateTexture(byte[] bytes, boolean isMipped, float anisotropy, int isPackedBump);
	
}
