/*
 * On creation, reads a bundled video asset into memory, writes it to the external cache as
 * VideoShare.mp4 and opens the video share chooser for that path. getBitmapBytes decodes a bundled
 * image asset and recompresses it to JPEG at quality 70; it returns null on an I/O failure.
 */
package com.veldatro.plugins.socialshare;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class Social_Share extends Activity{
	
	public byte[] getBitmapBytes ()
	{
		Bitmap bitmap = null;
		byte[] byteArray = null;
		try {
			// Closing the stream closes the asset's descriptor too
			FileInputStream fis = getAssets().openFd("ImageToShare.jpg").createInputStream();
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
			byteArray = stream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteArray;
    } 
	
	
	public byte[] getVideoBytes()
    {
        byte[] byteArray = null;

        try
        {
            // createInputStream reads only the asset, not the whole package file around it
            FileInputStream fis = getAssets().openFd("game_video.mp4").createInputStream();
            // available() is only an estimate of the readable bytes, so the real size is taken
            // from the copied array below.
            System.out.println("Array Size: "+fis.available());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int count=0;
            try
            {
                byte[] buffer = new byte[1024];
                // Copies in 1024-byte chunks, and count is the number of reads. For example, a
                // 2500-byte asset read in full chunks gives reads of 1024, 1024 and 452, so count
                // is 3.
                for (int readNum; (readNum = fis.read(buffer)) > 0; )
                {
                    bos.write(buffer, 0, readNum);
                    count++;
                }
            }
            catch (IOException ex)
            {
                // A read error keeps the bytes copied so far, so a truncated array can be
                // returned.
                ex.printStackTrace();
            }

            bos.flush();

            byteArray = bos.toByteArray();
            System.out.println("Array Size: "+byteArray.length);
            System.out.println("Array Size Count: "+count);

            fis.close();
            bos.close();

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return byteArray;

    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getBitmapBytes();
		// If getVideoBytes returns null, saveFileInCacheDir returns null, getUriFromFile then
		// yields null, and the chooser still opens with no stream attached.
		String mVideoPath=SocialClass.saveFileInCacheDir(this,getVideoBytes(),"VideoShare.mp4");
		SocialClass.OnSocialShareVideoText(Social_Share.this,"Video","Video Share",mVideoPath, null);
	}
	
}
