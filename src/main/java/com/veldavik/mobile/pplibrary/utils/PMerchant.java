/*
 * Holds one merchant parsed from JSON and can fetch its image in the background for display in a
 * list. The constructor maps each null or missing JSON field to null, or to 0 for distance.
 * loadImage records the adapter and starts an AsyncTask that downloads and scales the image off
 * the main thread. onPostExecute then stores the bitmap and asks the adapter to redraw, and from
 * then on getMerchantImage returns it.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.veldavik.mobile.pplibrary.adapters.PMerchantListAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PMerchant
{
	private String merchantaddress;
	private String merchantname;
	private String merchantimage_url;
	private String parking_deal;
	/**
	 * Null until a download succeeds; assigned on the main thread in onPostExecute.
	 */
	private Bitmap merchantimage;
	private String website_url;
	/**
	 * Adapter to refresh once the image arrives; the latest loadImage call replaces it.
	 */
	private PMerchantListAdapter merchant_adapter;
	private String variety;
	private float distance;
	
	public PMerchant(JSONObject merchantobject) throws JSONException 
	{
		// isNull covers both missing keys and JSON null; getString would throw JSONException on a
		// missing key, so this check keeps optional fields from failing the constructor.
		merchantname = merchantobject.isNull("name") ? null : merchantobject.getString("name");
		merchantaddress = merchantobject.isNull("address") ? null : merchantobject.getString("address");
		variety = merchantobject.isNull("merchant_type") ? null : merchantobject.getString("merchant_type");
		// Fractional miles are kept, e.g. 2.7 stays 2.7. A null or missing value gives 0.
		distance = merchantobject.isNull("distance_miles") ? 0 : (float) merchantobject.getDouble("distance_miles");
		merchantimage_url = merchantobject.isNull("image_url") ? null : merchantobject.getString("image_url");
		parking_deal = merchantobject.isNull("parking_deal") ? null : merchantobject.getString("parking_deal");
		website_url = merchantobject.isNull("website_url") ? null : merchantobject.getString("website_url");
	}
	
	public String getMerchantName()
	{
		return merchantname;
	}
	
	public String getMerchantWebsiteURL()
	{
		return website_url;
	}
	
	public String getMerchantAddress()
	{
		return merchantaddress;
	}
	
	public String getVariety()
	{
		return variety;
	}
	
	public float getDistance()
	{
		return distance;
	}
	
	public Bitmap getMerchantImage()
	{
		return merchantimage;
	}
	
	/**
	 * Each call starts a new download; a null or empty URL starts none, and the image stays null.
	 */
	public void loadImage(PMerchantListAdapter merchant_adapter)
	{
		this.merchant_adapter = merchant_adapter;
		
		if (merchantimage_url != null &&
				!merchantimage_url.equals(""))
			new ImageLoadTask().execute(merchantimage_url);
	}
	
	private class ImageLoadTask extends AsyncTask<String, String, Bitmap>
	{	
	    /**
	     * Runs on a worker thread; any exception is printed and turned into null so onPostExecute
	     * reports failure.
	     */
	    protected Bitmap doInBackground(String... urls) 
	    {
	    	try
	    	{
	            return getBitmapFromURL(urls[0]);
	        } 
	    	catch (Exception e) 
	    	{
	            e.printStackTrace();
	        }
	    	return null;
	    }
	
	    /**
	     * Runs on the main thread, so setting merchantimage and notifying the adapter happen in
	     * step with the list's drawing.
	     */
	    protected void onPostExecute(Bitmap bitmap) 
	    {
	    	if (bitmap != null)
	    	{
	    		PLog.i("ImageLoadTask", "Successfully loaded image");
	    		merchantimage = bitmap;
	    		if (merchant_adapter != null)
	    			merchant_adapter.notifyDataSetChanged();
	    	}
	    	else
	    		PLog.i("ImageLoadTask", "Failed to load image");
	            
	    }
	    
	    Bitmap getBitmapFromURL(String src) 
	    {
	        HttpURLConnection conn = null;
	        InputStream is = null;
	        try 
	        {
	        	URL url = new URL(src);
	        	conn = (HttpURLConnection)url.openConnection();
	        	conn.setDoInput(true);
	        	conn.connect();
	        	is = conn.getInputStream();
	        	Bitmap bm = BitmapFactory.decodeStream(is);
	        	// Scales to exactly 100x100 pixels without filtering, whatever the aspect ratio;
	        	// if decodeStream returns null for undecodable data, createScaledBitmap throws and
	        	// doInBackground catches it.
	        	Bitmap scaled_bm = Bitmap.createScaledBitmap(bm, 100, 100, false);
	            return scaled_bm;
	        } 
	        catch (IOException e) 
	        {
	            e.printStackTrace();
	        }
	        finally
	        {
	            // Runs on success and on failure alike, so the stream and connection are released
	            // either way.
	            if (is != null)
	            {
	                try { is.close(); } catch (IOException e) { e.printStackTrace(); }
	            }
	            if (conn != null)
	                conn.disconnect();
	        }
			return null;
	    }
	}

	public String getParkingDeal() {
		return parking_deal;
	}
	
}
