package com.zentaro.ipcviewer.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * A collection of useful image operations.
 */
public class ImageTools
{
    /**
     * Converts a bitmap image to a base64 encoded string.
     *
     * @param inBitMap The bitmap image to be converted.
     *
     * @return The base64 encoded string containing the image.
     *
     * @throws NullPointerException If inBitMap is null.
     */
    public static String bitMapToString(Bitmap inBitMap)
            throws NullPointerException
    {
        // Check sanity
        if (inBitMap == null)
        {
            throw new NullPointerException();
        }

        try
        {
            // PNG is lossless, so the quality value 100 is ignored by compress.
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(inBitMap, inBitMap.getWidth(), inBitMap.getHeight(), false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            // DEFAULT inserts line breaks; stringToBitMap decodes with the same flag and accepts
            // them.
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        }
        catch (Exception e)
        {
            e.getMessage();
            // Only null input throws. Any other failure returns null.
            return null;
        }
    }

    /**
     * Converts a base64 encoded string containing an image to a bitmap image.
     *
     * @param inString The string containing the base64 encoded string.
     *
     * @return Bitmap image.
     *
     * @throws NullPointerException If inString is null.
     */
    public static Bitmap stringToBitMap(String inString)
            throws NullPointerException
    {
        if (inString == null)
        {
            throw new NullPointerException();
        }

        try
        {
            byte[] encodeByte = Base64.decode(inString, Base64.DEFAULT);
            // Returns null when the bytes are not a decodable image. Invalid Base64 throws
            // IllegalArgumentException, which is caught and also gives null.
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        }
        catch (Exception e)
        {
            e.getMessage();
            return null;
        }
    }
    
    /**
     * Resizes a bitmap to a given factor scale.
     * 
     * @param inBitmap The image to be resized.
     * 
     * @param scaleFactor The scale factor to be used to resize.
     *
     * @throws NullPointerException If inBitmap is null.
     *
     * @return The same bitmap resized.
     */  
    public static Bitmap createScaledBitmap(Bitmap inBitmap, double scaleFactor)
            throws NullPointerException
    {
        //create a new scaled bitmap (the bigger the factor, the bigger the image)
        if (inBitmap == null)
        {
            throw new NullPointerException();
        }

        // Truncates toward zero: 200x100 at 0.5 gives 100x50. A factor small enough to give 0
        // makes createScaledBitmap throw IllegalArgumentException.
        int newWidth = (int)(inBitmap.getWidth() * scaleFactor);
        int newHeight = (int)(inBitmap.getHeight() * scaleFactor);
        
        return Bitmap.createScaledBitmap(inBitmap, newWidth, newHeight, false);
    }

    /**
     * Returns the drawable (device image) corresponding to the given identifier.
     *
     * @param context The current context, if null a NullPointerException will be thrown.
     * @param imageString The image string associated to the image in the res/drawable folder.
     *
     * @return Drawable corresponding to the image.
     *
     * @throws NullPointerException If context or imageString are null.
     */
    public static Drawable getDeviceDrawable(Context context, String imageString) {
        if (context == null || imageString == null) {
            throw new NullPointerException();
        }
        // Returns 0 when no drawable has that name; null is then returned. For example,
        // "dev0_image" resolves R.drawable.dev0_image.
        final int resourceId = context.getResources().getIdentifier("drawable/" + imageString, null, context.getPackageName());
        if (resourceId != 0) {
            return getDeviceDrawableById(context, resourceId);
        }
        else {
            return null;
        }
    }

    public static Drawable getDeviceDrawableById(Context context, int resourceId) {
        if (context == null) {
            throw new NullPointerException();
        }

        final int sdk = Build.VERSION.SDK_INT;
        // The theme-aware overload exists only from API 21.
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(resourceId, context.getTheme());
        }
        else {
            return context.getResources().getDrawable(resourceId);
        }
    }

    public static int getColor(Context context, int colorResource) {
        return ContextCompat.getColor(context, colorResource);
    }
}
