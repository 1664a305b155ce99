package com.telleza.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.Avatar;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Member;
import com.telleza.api.model.Place;
import com.telleza.api.model.User;
import com.telleza.api.model.Vehicle;
import com.telleza.api.service.ApiServices;
import com.telleza.app.TellezaApplication;
import com.telleza.app.util.component.TileBitmapCache;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static helpers for the avatars of users, vehicles, circles and places. A downloaded image is
 * cached in the application together with the avatar path it came from, so it is downloaded again
 * only when that path changes. Without an image, a letter tile of the name is shown instead.
 */
public class AvatarLoader {

    private static final String TAG = AvatarLoader.class.getSimpleName();

    private static final int PICK_IMAGE_REQUEST = 8;

    private static final int CROP_IMAGE_REQUEST = 69;

    /**
     * Answers nothing; used when a fetch only has to fill the cache.
     */
    private static final AvatarCallback CACHE_ONLY = new AvatarCallback() {
        @Override
        public void onAvatarLoaded(Avatar avatar) {
        }
    };

    /**
     * The load calls answer an avatar that always has an image: the entity's own or its letter
     * tile.
     */
    public interface AvatarCallback {
        void onAvatarLoaded(Avatar avatar);
    }

    /**
     * Answered before the load call returns: onLoaded when an image is cached, else onFallback.
     */
    public interface AvatarLoadCallback {
        void onLoaded(Avatar avatar);

        void onFallback();
    }

    private AvatarLoader() {
        /* Hidden constructor */
    }

    // ImageViews

    public static void load(User user, ImageView imageView, int size) {
        show(imageView, user, size, size);
    }

    public static void loadAvatar(User user, ImageView imageView, int size) {
        show(imageView, user, size, size);
    }

    public static void loadUserAvatar(User user, ImageView imageView, int size) {
        show(imageView, user, size, size);
    }

    public static void loadAvatar(User user, ImageView imageView, int width, int height) {
        show(imageView, user, width, height);
    }

    public static void loadUserAvatar(User user, ImageView imageView, int width, int height) {
        show(imageView, user, width, height);
    }

    public static void loadVehicleAvatar(Vehicle vehicle, ImageView imageView, int size) {
        show(imageView, vehicle, size, size);
    }

    public static void loadVehicleAvatar(Vehicle vehicle, ImageView imageView, int width, int height) {
        show(imageView, vehicle, width, height);
    }

    public static void loadAvatar(Circle circle, ImageView imageView) {
        int size = getDefaultSize(imageView.getContext());
        show(imageView, circle, size, size);
    }

    public static void loadPlaceAvatar(Place place, ImageView imageView) {
        int size = getDefaultSize(imageView.getContext());
        show(imageView, place, size, size);
    }

    public static void loadMemberAvatar(Context context, Member member, ImageView imageView, int size) {
        show(imageView, getMemberEntity(context, member), size, size);
    }

    public static void loadAvatar(Context context, Member member, ImageView imageView, int size) {
        show(imageView, getMemberEntity(context, member), size, size);
    }

    /**
     * Shows the avatar of the activity's user, or of its vehicle when the user is not known.
     */
    public static void loadActivityAvatar(TellezaApplication application, com.telleza.api.model.Activity activity, ImageView imageView, int size) {
        User user = application.getUser(activity.getUserId());
        show(imageView, user != null ? user : application.getVehicle(activity.getVehicleId()), size, size);
    }

    /**
     * Shows the letter tile of a name, such as a contact's.
     */
    public static void load(String name, ImageView imageView, int size) {
        imageView.setTag(null);
        imageView.setImageBitmap(TileBitmapCache.getInstance(imageView.getContext()).getSquareTile(name, size));
    }

    public static void loadAvatar(String name, ImageView imageView, int size) {
        load(name, imageView, size);
    }

    // Callbacks

    public static void loadAvatar(Context context, User user, int width, int height, AvatarCallback callback) {
        load(context, user, width, height, callback);
    }

    public static void loadAvatar(Context context, Member member, int width, int height, AvatarCallback callback) {
        load(context, getMemberEntity(context, member), width, height, callback);
    }

    public static void loadAvatar(Context context, Vehicle vehicle, int width, int height, AvatarCallback callback) {
        load(context, vehicle, width, height, callback);
    }

    public static void loadAvatar(Context context, Circle circle, AvatarCallback callback) {
        int size = getDefaultSize(context);
        load(context, circle, size, size, callback);
    }

    public static void loadAvatar(Context context, User user, int width, int height, AvatarLoadCallback callback) {
        loadCached(context, user, width, height, callback);
    }

    public static void loadAvatar(Context context, Vehicle vehicle, int width, int height, AvatarLoadCallback callback) {
        loadCached(context, vehicle, width, height, callback);
    }

    // Bitmaps

    /**
     * Draws the given cached avatar, or the letter tile when it holds no image, at the given size.
     * Nothing is loaded.
     */
    public static Avatar renderAvatar(Context context, User user, Avatar cached, int width, int height) {
        return render(context, user, cached, width, height);
    }

    public static Avatar renderAvatar(Context context, Vehicle vehicle, Avatar cached, int width, int height) {
        return render(context, vehicle, cached, width, height);
    }

    public static Avatar loadAvatar(Context context, User user, Avatar cached, int width, int height) {
        return render(context, user, cached, width, height);
    }

    /**
     * The cached image of the user, or the letter tile, at once.
     */
    public static Bitmap getUserAvatar(Context context, User user) {
        int size = getDefaultSize(context);
        return render(context, user, AppUtils.getApp(context).getUserAvatar(user), size, size).getImage();
    }

    public static Bitmap loadUserAvatar(Context context, User user) {
        return getUserAvatar(context, user);
    }

    /**
     * Crops the bitmap to a centred circle, the shape of a notification's large icon.
     */
    public static Bitmap createLargeIcon(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return icon;
    }

    /**
     * Draws a drawable resource, such as a vector, into a bitmap of its intrinsic size.
     */
    public static Bitmap getMarkerBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // Picking, cropping and uploading

    /**
     * The picked image comes back to the activity's onActivityResult with request code 8.
     */
    public static void pickImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    public static void openImagePicker(Activity activity) {
        pickImage(activity);
    }

    /**
     * Opens the picked image in the system crop screen, which answers with request code 69. square
     * keeps the crop at a 1:1 aspect.
     */
    public static void cropImage(Activity activity, Intent data, boolean square) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data.getData(), "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        if (square) {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        }
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, CROP_IMAGE_REQUEST);
    }

    /**
     * Reads the crop result: the returned bitmap, or the image file its data points to. Returns
     * null when the result holds neither.
     */
    public static Bitmap getBitmapFromIntent(Intent data) throws IOException {
        Bitmap bitmap = data.getParcelableExtra("data");
        if (bitmap == null && data.getData() != null) {
            InputStream input = new FileInputStream(data.getData().getPath());
            try {
                bitmap = BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        }
        return bitmap;
    }

    public static Bitmap getCroppedBitmap(Intent data) throws IOException {
        return getBitmapFromIntent(data);
    }

    /**
     * Uploads the circle's cached avatar image as its cover, then caches the image again under the
     * avatar path of the circle the server answers with.
     */
    public static void uploadAvatar(final TellezaApplication application, Circle circle) {
        final Bitmap image = application.getCircleAvatar(circle).getImage();
        ApiServices.getInstance(application).getCircleService().uploadAvatar(circle, image, TAG)
                .done(new DoneCallback<Circle>() {
                    @Override
                    public void onDone(Circle updatedCircle) {
                        application.putCircle(updatedCircle);
                        application.setCircleAvatar(updatedCircle, image);
                    }
                }).fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException error) {
                        Log.e(TAG, "Error uploading circle avatar", error);
                    }
                });
    }

    /**
     * Downloads the user's avatar into the cache unless it is cached from the current path.
     */
    public static void updateCachedAvatar(TellezaApplication application, User user) {
        fetch(application, user, CACHE_ONLY);
    }

    public static void refreshPlace(TellezaApplication application, Place place) {
        fetch(application, place, CACHE_ONLY);
    }

    // Loading

    /**
     * Shows the letter tile until the image is there. The view remembers the entity, so an image
     * that arrives after the view was reused for another entity is dropped.
     */
    private static void show(final ImageView imageView, final Object entity, final int width, final int height) {
        if (entity != null) {
            final Context context = imageView.getContext();
            imageView.setTag(entity);
            imageView.setImageBitmap(TileBitmapCache.getInstance(context).getTile(getName(entity), width, height));
            fetch(AppUtils.getApp(context), entity, new AvatarCallback() {
                @Override
                public void onAvatarLoaded(Avatar avatar) {
                    if (avatar != null && entity.equals(imageView.getTag())) {
                        imageView.setImageBitmap(avatar.getImage());
                    }
                }
            });
        }
    }

    private static void load(final Context context, final Object entity, final int width, final int height, final AvatarCallback callback) {
        fetch(AppUtils.getApp(context), entity, new AvatarCallback() {
            @Override
            public void onAvatarLoaded(Avatar avatar) {
                callback.onAvatarLoaded(render(context, entity, avatar, width, height));
            }
        });
    }

    /**
     * Answers from the cache at once and then fetches the avatar into the cache, so a later call
     * finds it.
     */
    private static void loadCached(Context context, Object entity, int width, int height, AvatarLoadCallback callback) {
        TellezaApplication application = AppUtils.getApp(context);
        Avatar cached = getCachedAvatar(application, entity);
        if (cached != null && cached.getImage() != null) {
            callback.onLoaded(render(context, entity, cached, width, height));
        } else {
            callback.onFallback();
        }
        fetch(application, entity, CACHE_ONLY);
    }

    /**
     * Answers at once with the cached avatar when it was cached from the entity's current avatar
     * path, or with null when the entity has no avatar. Otherwise the path is downloaded off the
     * main thread, cached, and the cached avatar (null if there is none) is answered on the main
     * thread.
     */
    private static void fetch(final TellezaApplication application, final Object entity, final AvatarCallback callback) {
        final String path = getPath(entity);
        Avatar cached = getCachedAvatar(application, entity);
        if (cached != null && TextUtils.equals(path, cached.getPath())) {
            callback.onAvatarLoaded(cached);
        } else if (path == null) {
            callback.onAvatarLoaded(null);
        } else {
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    return download(path);
                }

                @Override
                protected void onPostExecute(Bitmap image) {
                    if (image != null) {
                        setCachedAvatar(application, entity, image);
                    }
                    callback.onAvatarLoaded(getCachedAvatar(application, entity));
                }
            }.execute();
        }
    }

    private static Bitmap download(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            try {
                InputStream input = connection.getInputStream();
                try {
                    return BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w(TAG, "Error downloading avatar " + path, e);
            return null;
        }
    }

    private static Avatar render(Context context, Object entity, Avatar cached, int width, int height) {
        Avatar avatar = new Avatar();
        if (cached != null && cached.getImage() != null) {
            avatar.setPath(cached.getPath());
            avatar.setImage(Bitmap.createScaledBitmap(cached.getImage(), width, height, true));
        } else {
            avatar.setImage(TileBitmapCache.getInstance(context).getTile(getName(entity), width, height));
        }
        return avatar;
    }

    // Entities: users, vehicles, circles and places

    private static Object getMemberEntity(Context context, Member member) {
        TellezaApplication application = AppUtils.getApp(context);
        return member.isUserMember() ? application.getMemberUser(member) : application.getMemberVehicle(member);
    }

    private static String getPath(Object entity) {
        if (entity instanceof User) {
            return ((User) entity).getAvatar();
        } else if (entity instanceof Vehicle) {
            return ((Vehicle) entity).getAvatar();
        } else if (entity instanceof Circle) {
            return ((Circle) entity).getAvatar();
        } else {
            return ((Place) entity).getAvatar();
        }
    }

    private static String getName(Object entity) {
        if (entity instanceof User) {
            return ((User) entity).getFirstName();
        } else if (entity instanceof Vehicle) {
            return ((Vehicle) entity).getName();
        } else if (entity instanceof Circle) {
            return ((Circle) entity).getName();
        } else {
            return ((Place) entity).getName();
        }
    }

    private static Avatar getCachedAvatar(TellezaApplication application, Object entity) {
        if (entity instanceof User) {
            return application.getUserAvatar((User) entity);
        } else if (entity instanceof Vehicle) {
            return application.getVehicleAvatar((Vehicle) entity);
        } else if (entity instanceof Circle) {
            return application.getCircleAvatar((Circle) entity);
        } else {
            return application.getPlaceAvatar((Place) entity);
        }
    }

    private static void setCachedAvatar(TellezaApplication application, Object entity, Bitmap image) {
        if (entity instanceof User) {
            application.setUserAvatar((User) entity, image);
        } else if (entity instanceof Vehicle) {
            application.setVehicleAvatar((Vehicle) entity, image);
        } else if (entity instanceof Circle) {
            application.setCircleAvatar((Circle) entity, image);
        } else {
            application.setPlaceAvatar((Place) entity, image);
        }
    }

    private static int getDefaultSize(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.avatar_small);
    }
}
