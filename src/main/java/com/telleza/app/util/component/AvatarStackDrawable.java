/*
 * Combines several drawables into one by drawing each in turn onto the canvas under its own
 * translate and scale, which leaves every avatar's bounds untouched. Alpha and colour filter
 * changes are forwarded to every avatar. Opacity is always reported as translucent, whatever the
 * avatars contain.
 */
package com.telleza.app.util.component;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Draws up to four avatars side by side, each overlapping the previous one by half its width, so
 * together they fill the width of the bounds. The avatars must already have their bounds set.
 */
public class AvatarStackDrawable extends Drawable {

    private List<Drawable> avatars;

    public AvatarStackDrawable(List<Drawable> avatars) {
        this.avatars = avatars;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // n avatars span 1 + (n - 1) / 2 avatar widths: one avatar fills the bounds, four get 40%
        float scale = 1f / (1f + (avatars.size() - 1) / 2f);
        // Size of one avatar slot. For example, 200 px wide bounds with four avatars give scale
        // 0.4 and width 80, so the avatars start at x 0, 40, 80 and 120, and the last one ends at
        // 200.
        float width = bounds.width() * scale;
        float height = bounds.height() * scale;
        for (int i = 0; i < avatars.size(); i++) {
            Drawable avatar = avatars.get(i);
            // Saving and restoring around each avatar keeps one avatar's transform from adding
            // onto the next.
            canvas.save();
            // Steps each avatar half a slot to the right and centres it vertically. For example,
            // 100 px tall bounds at scale 0.4 give height 40, so the top offset is 30.
            canvas.translate(bounds.left + i * width / 2f, bounds.top + (bounds.height() - height) / 2f);
            // Maps the avatar's own bounds size onto the slot size, so its drawing code works in
            // its usual coordinates.
            canvas.scale(width / avatar.getBounds().width(), height / avatar.getBounds().height());
            avatar.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        for (Drawable avatar : avatars) {
            avatar.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        for (Drawable avatar : avatars) {
            avatar.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
