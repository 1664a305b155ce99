/*
 * Draws solid-colored tiles with one centered capital letter and caches them. A tile's background
 * color comes from the text's hash, mapped onto a color array read once from resources. Each size
 * and text pair is drawn once and then served from an in-memory map that is never emptied, through
 * one shared instance.
 */
package com.telleza.app.util.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.telleza.R;

import java.util.HashMap;
import java.util.Map;

public class TileBitmapCache {

    /**
     * Shared instance created on the first getInstance call; the colors come from that first
     * context's resources.
     */
    private static TileBitmapCache instance;
    private int[] tileColors;

    /**
     * Keyed by width, height and the full text, for example 48_48_A; entries are never removed.
     */
    private Map<String, Bitmap> bitmaps;

    private TileBitmapCache(Context context) {
        tileColors = context.getResources().getIntArray(R.array.tile_colors);
        bitmaps = new HashMap<>();
    }

    public static TileBitmapCache getInstance(Context context) {
        if (instance == null) {
            instance = new TileBitmapCache(context);
        }
        return instance;
    }

    public Bitmap getSquareTile(String letter, int size) {
        return getTile(letter, size, size);
    }

    public Bitmap getTile(String letter, int width, int height) {
        Bitmap tileBitmap = getBitmap(width, height, letter);
        // On a miss a new ARGB_8888 tile is drawn. Hits return the same Bitmap object, so callers
        // must not recycle it or draw on it.
        if (tileBitmap == null) {
            tileBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            TextPaint paint = new TextPaint();
            paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);
            Canvas canvas = new Canvas();
            canvas.setBitmap(tileBitmap);
            // The color depends on the whole string, so the same text always gets the same color.
            canvas.drawColor(colorFor(letter));

            // Only the first character is drawn, so the text needs at least one character.
            // Anything outside A-Z, a-z and 0-9 gives a plain tile with no letter.
            char letterChar = letter.charAt(0);
            if (isAlphanumeric(letterChar)) {
                char[] c = new char[1];
                c[0] = Character.toUpperCase(letterChar);
                Rect bounds = new Rect();
                // The text size is half the smaller side, for example 48 for a 96 by 128 tile.
                paint.setTextSize((float) (Math.min(height, width) / 2.0));
                paint.getTextBounds(c, 0, 1, bounds);

                int xPos = width / 2;
                // The baseline is lowered by half the glyph height so the letter sits centered;
                // for example, bounds 34 px tall in a 96 px tile put the baseline at 48 + 17 = 65.
                int yPos = (height / 2) + (bounds.bottom - bounds.top) / 2;
                canvas.drawText(c, 0, 1, xPos, yPos, paint);
            }

            putBitmap(width, height, letter, tileBitmap);
        }
        return tileBitmap;
    }

    private static boolean isAlphanumeric(char c) {
        return ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9');
    }

    private int colorFor(String letter) {
        // A negative hash gives a negative remainder, so abs keeps the index between 0 and length
        // minus 1; for example, "A" hashes to 65, which with 8 colors picks index 1.
        int colorIndex = Math.abs(letter.hashCode() % tileColors.length);
        return tileColors[colorIndex];
    }

    private String cacheKey(int w, int h, String letter) {
        return w + "_" + h + "_" + letter;
    }

    private void putBitmap(int w, int h, String letter, Bitmap bitmap) {
        bitmaps.put(cacheKey(w, h, letter), bitmap);
    }

    private Bitmap getBitmap(int w, int h, String letter) {
        return bitmaps.get(cacheKey(w, h, letter));
    }
}
