/*
 * Static helpers used by the app's screens and services, grouped around phone numbers, scheduled
 * places, member display, permissions, device status and location requests. Phone methods share
 * one libphonenumber instance and fall back to the device locale's country whenever no better
 * region is known. Place methods read a place's type, recurrence flags and start and end times,
 * derive a status code and a schedule label, and paint the weekday circles. Display and status
 * helpers resolve users, vehicles and circles through the application object. The two location
 * helpers return an ApiPromise, so callers chain on it rather than on the work they start.
 */
package com.telleza.app.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.AppStatus;
import com.telleza.api.model.Circle;
import com.telleza.api.model.DeviceStatus;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.Member;
import com.telleza.api.model.Place;
import com.telleza.api.model.PlaceType;
import com.telleza.api.model.Time;
import com.telleza.api.model.User;
import com.telleza.api.service.ApiServices;
import com.telleza.api.task.ApiPromise;
import com.telleza.app.TellezaApplication;
import com.telleza.app.service.TellezaService;
import com.telleza.app.service.location.LocationTracker;
import com.telleza.app.util.component.dialog.ActionDialog;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;


import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class AppUtils {

    /**
     * Log tag taken from the class name, used by the location request helpers.
     */
    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * The three date formatters are static and built once with the default locale at class load,
     * so their month and weekday names follow the locale current at that moment.
     */
    private static final DateFormat monthDayFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());

    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private static final DateFormat weekdayFormat = new SimpleDateFormat("EEE", Locale.getDefault());

    /**
     * Single shared libphonenumber instance used by every parsing and formatting method here.
     */
    private static PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    private AppUtils() {
        /* Hidden constructor */
    }

    /**
     * Every caller assumes the application context is a TellezaApplication; the cast ties these
     * helpers to that application class.
     */
    public static TellezaApplication getApp(Context context) {
        return (TellezaApplication) context.getApplicationContext();
    }

    /**
     * The fragment must be attached, since its activity supplies the application context.
     */
    public static TellezaApplication getApp(Fragment fragment) {
        return (TellezaApplication) fragment.getActivity().getApplicationContext();
    }

    public static String getPlayStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * Builds a view intent for the store page and pins it to the Play Store package only when that
     * package is installed; otherwise the intent stays unpinned and any app that handles the link
     * may open it.
     */
    public static Intent getPlayStoreIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse(getPlayStoreUrl(context)));

        final String theGooglePlayStorePackageName = "com.android.vending";

        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
        // Scans every installed application; a match only narrows the target package, so a missing
        // store never causes a failure.
        for (ApplicationInfo packageInfo : packages) {
            if (theGooglePlayStorePackageName.equals(packageInfo.packageName)) {
                intent.setPackage(theGooglePlayStorePackageName);
            }
        }

        return intent;
    }

    /**
     * The locale's country is the fallback; a user phone that parses replaces it with the region
     * of its country calling code, and a parse failure is swallowed and keeps the locale value.
     */
    public static String getUserCountry(User user) {
        String countryCode = Locale.getDefault().getCountry();
        try {
            if (user != null && user.getPhone() != null) {
                PhoneNumber phone = phoneUtil.parse(user.getPhone(), countryCode);
                countryCode = getRegionCode(phone);
            }
        } catch (NumberParseException e) {
        }
        return countryCode;
    }

    /**
     * Maps the parsed number's calling code back to a region code, or uses the locale's country
     * when the number carries no calling code.
     */
    public static String getRegionCode(PhoneNumber phone) {
        if (phone.hasCountryCode()) {
            return PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(phone.getCountryCode());
        }
        return Locale.getDefault().getCountry();
    }

    /**
     * The number is read relative to the sender's own region, so a local number typed without a
     * prefix gets the sender's calling code. Any parse failure, of either the user's phone or the
     * given number, yields null.
     */
    public static PhoneNumber parsePhoneNumber(String number, User from) {
        PhoneNumber phone = null;
        try {
            String countryCode = Locale.getDefault().getCountry();

            // Use the region of the given user's phone as the default region
            if (from != null && from.getPhone() != null) {
                // The user's phone is parsed against the locale only to learn its calling code,
                // which is then turned into the default region for the real number.
                PhoneNumber userPhone = phoneUtil.parse(from.getPhone(), countryCode);
                countryCode = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(userPhone.getCountryCode());
            }

            phone = phoneUtil.parse(number, countryCode);
        } catch (NumberParseException e) {
        }
        return phone;
    }

    /**
     * Parses relative to the device locale's country and returns null instead of throwing when the
     * text is not a number.
     */
    public static PhoneNumber parsePhoneNumber(String number) {
        PhoneNumber phone = null;
        try {
            phone = phoneUtil.parse(number, Locale.getDefault().getCountry());
        } catch (NumberParseException e) {
        }
        return phone;
    }

    /**
     * Returns libphonenumber's example mobile number for the number's region (or the locale's
     * region when null), for use in hints and messages.
     */
    private static PhoneNumber getExampleMobileNumber(PhoneNumber phone) {
        // The given number's calling code decides the region, so hints and error messages show a
        // mobile example of the same country the user is typing for.
        String defaultRegion = phone != null
                ? PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(phone.getCountryCode())
                : Locale.getDefault().getCountry();

        return phoneUtil.getExampleNumberForType(defaultRegion, PhoneNumberType.MOBILE);
    }

    /**
     * Returns an empty string for null or for a number lacking a national part, so callers can
     * send or compare the result without a null check.
     */
    public static String formatE164(PhoneNumber phoneNumber) {
        if (phoneNumber == null || !phoneNumber.hasNationalNumber()) {
            return "";
        } else {
            return phoneUtil.format(phoneNumber,
                    PhoneNumberFormat.E164);
        }
    }

    /**
     * Combines locale-based parsing with validation; unparseable text becomes null and therefore
     * false.
     */
    public static boolean isValidPhone(String number) {
        return isValidNumber(parsePhoneNumber(number));
    }

    /**
     * The national number in typed text. Text a long does not hold (a plus sign, spaces, dashes,
     * too many digits) gives 0, which no phone check passes.
     */
    public static long parseNationalNumber(String text) {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Null-tolerant, so it accepts the null results of the parse methods directly.
     */
    public static boolean isValidNumber(PhoneNumber phone) {
        return phone != null && phoneUtil.isValidNumber(phone);
    }

    /**
     * The hint is the national formatting of an example mobile number, showing the expected layout
     * for the region.
     */
    public static void setNationalHint(EditText editText, PhoneNumber phone) {
        phone = getExampleMobileNumber(phone);
        editText.setHint(phoneUtil.format(phone, PhoneNumberFormat.NATIONAL));
    }

    /**
     * The error string takes the same national example number as its format argument, so the
     * message shows a number that would be accepted.
     */
    public static String getInvalidPhoneMessage(Context context, PhoneNumber phone) {
        phone = getExampleMobileNumber(phone);
        return context.getString(R.string.error_invalid_phone_number, phoneUtil.format(phone,
                PhoneNumberFormat.NATIONAL));
    }

    /**
     * Filled means the day is selected; the solid and stroked gray circles are the only two states
     * used for the weekday views.
     */
    public static void setCircleBackground(View circleLayout, boolean filled) {
        int drawable = filled ? R.drawable.circle_solid_gray : R.drawable.circle_stroke_gray;
        circleLayout.setBackgroundResource(drawable);
    }

    /**
     * Flips the recurrence flag that matches the tapped view's id and redraws that view from the
     * new flag; a view whose id is not one of the seven weekday ids changes nothing.
     */
    public static void toggleDay(View dayView, Place place) {
        switch (dayView.getId()) {
            case R.id.sunday:
                place.setEverySunday(!place.isEverySunday());
                setCircleBackground(dayView, place.isEverySunday());
                break;

            case R.id.monday:
                place.setEveryMonday(!place.isEveryMonday());
                setCircleBackground(dayView, place.isEveryMonday());
                break;

            case R.id.tuesday:
                place.setEveryTuesday(!place.isEveryTuesday());
                setCircleBackground(dayView, place.isEveryTuesday());
                break;

            case R.id.wednesday:
                place.setEveryWednesday(!place.isEveryWednesday());
                setCircleBackground(dayView, place.isEveryWednesday());
                break;

            case R.id.thursday:
                place.setEveryThursday(!place.isEveryThursday());
                setCircleBackground(dayView, place.isEveryThursday());
                break;

            case R.id.friday:
                place.setEveryFriday(!place.isEveryFriday());
                setCircleBackground(dayView, place.isEveryFriday());
                break;

            case R.id.saturday:
                place.setEverySaturday(!place.isEverySaturday());
                setCircleBackground(dayView, place.isEverySaturday());
                break;
        }
    }

    /**
     * Redraws all seven weekday circles from the place's flags, used to bring a layout in line
     * with a place after binding or loading.
     */
    public static void updateDayViews(View view, Place place) {
        setCircleBackground(ButterKnife.findById(view, R.id.sunday),
                place.isEverySunday());
        setCircleBackground(ButterKnife.findById(view, R.id.monday),
                place.isEveryMonday());
        setCircleBackground(ButterKnife.findById(view, R.id.tuesday),
                place.isEveryTuesday());
        setCircleBackground(ButterKnife.findById(view, R.id.wednesday),
                place.isEveryWednesday());
        setCircleBackground(ButterKnife.findById(view, R.id.thursday),
                place.isEveryThursday());
        setCircleBackground(ButterKnife.findById(view, R.id.friday),
                place.isEveryFriday());
        setCircleBackground(ButterKnife.findById(view, R.id.saturday),
                place.isEverySaturday());
    }

    /**
     * Status 0 gives the waiting color, 1 the started color, and every other code, including -1
     * for non-events and 2 for ended events, gives the ended color.
     */
    public static int getPlaceColor(Context context, Place place) {
        int placeStatus = getPlaceStatus(place);
        if (placeStatus == 0) {
            return ContextCompat.getColor(context,
                    R.color.event_waiting);
        } else if (placeStatus == 1) {
            return ContextCompat.getColor(context,
                    R.color.event_started);
        } else {
            return ContextCompat.getColor(context,
                    R.color.event_ended);
        }
    }

    /**
     * @return -1 = no event or other type<br/>
     * 0 = event waiting (start in the
     * future)<br/>
     * 1 = event started<br/>
     * 2 = event ended (non-recurring events only)
     */
    public static int getPlaceStatus(Place place) {
        int status = -1;

        // Anything other than an event keeps status -1 and skips every time check.
        if (place.getType().equals(PlaceType.event)) {
            boolean started = false, ended = false;

            // An event starts as waiting; the checks below can only move it to started or ended.
            status = 0;

            if (place.isRecurringEvent()) {
                boolean today = false;

                Calendar todayCalendar = Calendar.getInstance();
                // Calendar weekdays run from SUNDAY = 1 to SATURDAY = 7, so each case reads the
                // matching recurrence flag for the current day.
                int dayOfWeek = todayCalendar.get(Calendar.DAY_OF_WEEK);

                switch (dayOfWeek) {
                    case Calendar.SUNDAY:
                        today = place.isEverySunday();
                        break;

                    case Calendar.MONDAY:
                        today = place.isEveryMonday();
                        break;

                    case Calendar.TUESDAY:
                        today = place.isEveryTuesday();
                        break;

                    case Calendar.WEDNESDAY:
                        today = place.isEveryWednesday();
                        break;

                    case Calendar.THURSDAY:
                        today = place.isEveryThursday();
                        break;

                    case Calendar.FRIDAY:
                        today = place.isEveryFriday();
                        break;

                    case Calendar.SATURDAY:
                        today = place.isEverySaturday();
                        break;
                }

                Time now = new Time();
                Time startTime = place.getStartTime();
                Time endTime = place.getEndTime();

                // On a day the event does not recur, started stays false and the status stays 0.
                if (today) {
                    // Check start time
                    if (!now.before(startTime)) {
                        started = true;

                        // For a recurring event past today's end time, ended is set but status is
                        // never set to 2, so the result drops back to 0.
                        if (now.after(endTime)) {
                            ended = true;
                        }
                    }
                }
            } else {
                Date now = new Date();

                // One-off events compare full dates; e.g. an event that ended yesterday is started
                // and ended, giving status 2.
                if (!now.before(place.getStartDate())) {
                    started = true;

                    if (now.after(place.getEndDate())) {
                        ended = true;
                        status = 2;
                    }
                }
            }

            // Started and not ended is the only way to reach status 1.
            if (started && !ended) {
                status = 1;
            }
        }

        return status;
    }

    /**
     * True only while the place is an event whose current occurrence has started and not yet
     * ended.
     */
    public static boolean isOngoing(Place place) {
        return getPlaceStatus(place) == 1;
    }

    /**
     * Builds the label shown for an event's schedule: a relative day word or a date, followed by
     * the time range; non-events get an empty string.
     */
    public static String getScheduleText(Context context, Place place) {
        String text = "";
        if (place.getType().equals(PlaceType.event)) {
            if (place.isRecurringEvent()) {
                Calendar calendar = Calendar.getInstance();
                int currentDay = calendar.get(Calendar.DAY_OF_WEEK);

                // Index 0 is Sunday, so a Calendar weekday d reads element d - 1.
                List<Boolean> recurrenceDays = new ArrayList<>();
                recurrenceDays.add(place.isEverySunday());
                recurrenceDays.add(place.isEveryMonday());
                recurrenceDays.add(place.isEveryTuesday());
                recurrenceDays.add(place.isEveryWednesday());
                recurrenceDays.add(place.isEveryThursday());
                recurrenceDays.add(place.isEveryFriday());
                recurrenceDays.add(place.isEverySaturday());

                int nextRecurringDay;

                boolean nextWeek = false;

                // The current time of day, compared against the place's start and end times
                // without any date part.
                Time now = new Time();

                // Search from today to the end of the week, then wrap around once from Sunday
                for (nextRecurringDay = currentDay; nextRecurringDay <= recurrenceDays.size(); nextRecurringDay++) {
                    boolean isToday = nextRecurringDay == currentDay;

                    // Today only matches while its end time has not passed, unless the scan has
                    // already wrapped into next week. Example: Wednesday (4) at 18:00 with a
                    // Monday and Wednesday 9:00 to 17:00 event skips day 4, wraps after Saturday,
                    // and stops on Monday (2).
                    if (recurrenceDays.get(nextRecurringDay - 1)
                            && (!isToday || now.before(place.getEndTime()) || nextWeek)) {
                        // Moving the calendar to the found weekday and a week ahead leaves the
                        // weekday name intact, which is all the formatting below reads.
                        calendar.set(Calendar.DAY_OF_WEEK, nextRecurringDay);
                        calendar.add(Calendar.DAY_OF_WEEK, 7);
                        break;
                    }

                    // After Saturday the scan restarts at Sunday once, since the loop increment
                    // turns 0 into 1; when today is Sunday no wrap is needed because the first
                    // pass already covered the whole week.
                    if (currentDay > Calendar.SUNDAY && nextRecurringDay + 1 > recurrenceDays.size() && !nextWeek) {
                        nextWeek = true;
                        nextRecurringDay = 0;
                    }
                }

                // The match can be today either before the end time or after a full wrap; after
                // the end time it means next week, so the weekday name is shown instead of a
                // relative word.
                if (nextRecurringDay == currentDay) {
                    if (now.before(place.getStartTime())) {
                        text = context.getString(R.string.today);
                    } else if (now.after(place.getEndTime())) {
                        text = weekdayFormat.format(calendar.getTime());
                    } else {
                        text = context.getString(R.string.now);
                    }
                } else if (nextRecurringDay == currentDay % 7 + 1) {
                    text = context.getString(R.string.tomorrow);
                } else {
                    // This branch also covers a scan with no flagged day, which ends at 8; the
                    // calendar was then never moved and gives today's weekday name.
                    text = weekdayFormat.format(calendar.getTime());
                }

                // Recurring events always get the start and end times appended, whatever label was
                // chosen above.
                text += ", " + place.getStartTime().formatHourAndMinute() + " - " + place.getEndTime().formatHourAndMinute();
            } else {
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTime(place.getStartDate());
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(place.getEndDate());

                // A one-day event gets one date and a time range; an event spanning days gets a
                // date and time on both ends.
                if (DateHelper.isSameDayCalendars(startCalendar, endCalendar)) {
                    if (DateHelper.isSameDayCalendars(Calendar.getInstance(), startCalendar)) {
                        Time now = new Time();
                        Time startTime = new Time(startCalendar);
                        Time endTime = new Time(endCalendar);

                        // A same-day event happening today reads today both before its start and
                        // after its end, and now only inside its window.
                        if (now.before(startTime) || now.after(endTime)) {
                            text = context.getString(R.string.today);
                        } else {
                            text = context.getString(R.string.now);
                        }
                    } else {
                        text = monthDayFormat.format(place.getStartDate());
                    }

                    text += ", " + timeFormat.format(place.getStartDate()) + " - "
                            + timeFormat.format(place.getEndDate());
                } else {
                    text = monthDayFormat.format(place.getStartDate()) + ", "
                            + timeFormat.format(place.getStartDate()) + " - "
                            + monthDayFormat.format(place.getEndDate()) + ", "
                            + timeFormat.format(place.getEndDate());
                }
            }
        }
        return text;
    }

    /**
     * Short form that gives first names for user members.
     */
    public static String getMemberName(Context context, Member member) {
        return getMemberName(context, member, false);
    }

    public static String getMemberName(Context context, Member member, boolean fullName) {
        TellezaApplication app = AppUtils.getApp(context);
        String name;

        // User members resolve to a user and show a full or first name, while other members
        // resolve to a vehicle and show its name whatever fullName says.
        if (member.isUserMember()) {
            User user = app.getMemberUser(member);

            if (fullName) {
                name = user.getName();
            } else {
                name = user.getFirstName();
            }
        } else {
            name = app.getMemberVehicle(member).getName();
        }

        return name;
    }

    public static LocationMode getEffectiveLocationMode(Context context, Member member) {
        TellezaApplication app = AppUtils.getApp(context);

        // A circle in places only mode overrides every member's own setting; in any other circle
        // mode the member's setting applies.
        Circle circle = app.getCircle(member.getCircleId());

        return circle.getLocationMode().equals(LocationMode.places_only) ? circle.getLocationMode()
                : member.getLocationMode();
    }

    /**
     * Modes other than the two handled give an empty string.
     */
    public static String getLocationModeText(Context context, LocationMode locationMode) {
        String text = "";

        switch (locationMode) {
            case anytime:
                text = context.getString(R.string.always_visible);
                break;

            case places_only:
                text = context.getString(R.string.places_only);
                break;
        }

        return text;
    }

    /**
     * Defaults to the white icons.
     */
    public static void setLocationModeIcon(ImageView imageView, LocationMode locationMode) {
        setLocationModeIcon(imageView, locationMode, true);
    }

    /**
     * A mode other than the two handled leaves the image view as it was.
     */
    public static void setLocationModeIcon(ImageView imageView, LocationMode locationMode, boolean white) {
        switch (locationMode) {
            case anytime:
                final int drawableAlways = white ? R.drawable.always_visible_white : R.drawable.always_visible;
                imageView.setImageResource(drawableAlways);
                break;

            case places_only:
                final int drawablePlacesOnly = white ? R.drawable.places_only_white : R.drawable.places_only;
                imageView.setImageResource(drawablePlacesOnly);
                break;
        }
    }

    public static int resolveAttributeResourceId(Context context, int attr) {
        // An attribute id of 0 is returned as 0 without touching the theme.
        if (attr == 0) {
            return 0;
        }

        TypedValue typedvalueattr = new TypedValue();
        // Passing true resolves references, so an attribute that points to another resource yields
        // that final resource id.
        context.getTheme().resolveAttribute(attr, typedvalueattr, true);
        return typedvalueattr.resourceId;
    }

    /**
     * Scales by the screen's horizontal dpi divided by the 160 baseline and rounds; e.g. 10 dp at
     * an xdpi of 320 gives 20 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Width in pixels of the default display in its current orientation.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Returns true only when camera and storage access are already granted; otherwise it asks for
     * the missing ones and returns false, and the answer arrives later in the activity's
     * permission callback under request code 3.
     */
    public static boolean checkAndRequestPermissions(Activity activity) {
        final int permissionCallbackConstant = 3;

        List<String> requiredPermission = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            requiredPermission.add(Manifest.permission.CAMERA);
        }
        // Read storage is requested only from API level 16, where that permission exists.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            requiredPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            requiredPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!requiredPermission.isEmpty()) {
            // The list is copied into a correctly sized array because requestPermissions takes a
            // String array.
            String[] dialogPermission = new String[requiredPermission.size()];
            dialogPermission = requiredPermission.toArray(dialogPermission);
            ActivityCompat.requestPermissions(activity, dialogPermission, permissionCallbackConstant);
            return false;
        }

        return true;
    }

    /**
     * Whether the answer to a permission request granted every permission it asked for.
     */
    public static boolean arePermissionsGranted(int[] grantResults) {
        // An empty result array, as when the request is cancelled, counts as not granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }

    /**
     * Math.random() is in [0, 1), so the sum lies in [100000, 1000000) and is cut to a whole number.
     */
    public static long randomSixDigitCode() {
        // E.g. a random value of 0.5 gives 100000 + 450000 = 550000.
        return (long) (100000 + Math.random() * 900000);
    }

    /**
     * The sum lies in [1000, 10000) and is cut to a whole number.
     */
    public static long randomFourDigitCode() {
        return (long) (1000 + Math.random() * 9000);
    }

    /**
     * Snapshot of build, device and service state, including whether the app service and the
     * location tracker are running.
     */
    public static AppStatus getAppStatus(Context context) {
        AppStatus appStatus = new AppStatus();
        appStatus.setVersion("1.10.4");
        appStatus.setDeviceSdk(Build.VERSION.SDK_INT);
        appStatus.setDeviceManufacturer(Build.MANUFACTURER);
        appStatus.setDeviceModel(Build.MODEL);
        appStatus.setDeviceStatus(getDeviceStatus(context));
        appStatus.setServiceRunning(isServiceRunning(context, TellezaService.class));
        appStatus.setLocationServiceRunning(LocationTracker.getInstance(context).isStarted());
        return appStatus;
    }

    /**
     * Records language, location settings and battery level, where the battery level may be null.
     */
    public static DeviceStatus getDeviceStatus(Context context) {
        DeviceStatus deviceStatus = new DeviceStatus();
        deviceStatus.setLanguage(Locale.getDefault().getLanguage());
        deviceStatus.setLocationEnabled(LocationHelper.isLocationEnabled(context));
        deviceStatus.setBatteryLevel(getBatteryLevel(context));
        return deviceStatus;
    }

    public static Integer getBatteryLevel(Context context) {
        Integer batteryLevel = null;

        // Registering a null receiver for this sticky broadcast just returns the last battery
        // intent without keeping a receiver.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Missing extras come back as -1 and leave the level null; e.g. level 45 on a scale of
            // 50 gives 45 * 100 / 50 = 90.
            if (level >= 0 && scale > 0) {
                batteryLevel = (level * 100) / scale;
            }
        }

        return batteryLevel;
    }

    /**
     * Uses the non-white icon set and the effective mode, so the circle's places only setting wins
     * over the member's.
     */
    public static void setLocationIcon(ImageView imageView, Member member) {
        setLocationModeIcon(imageView, getEffectiveLocationMode(imageView.getContext(), member), false);
    }

    public static void setOnlineStatusIcon(ImageView imageView, Member member) {
        // Only user members get a status icon; other members hide the view.
        if (member.isUserMember()) {
            imageView.setVisibility(View.VISIBLE);

            User user = AppUtils.getApp(imageView.getContext()).getMemberUser(member);

            // Logged out outranks offline, and offline outranks location off, so each user gets
            // exactly one of four icons.
            if (user.isLogged()) {
                // Logged
                if (user.isOnline()) {
                    // Online

                    if (user.isLocationEnabled()) {
                        imageView.setImageResource(R.drawable.online);
                    } else {
                        imageView.setImageResource(R.drawable.location_off);
                    }
                } else {
                    // Offline
                    imageView.setImageResource(R.drawable.offline);
                }
            } else {
                // Logged out
                imageView.setImageResource(R.drawable.logged_out);
            }
        } else {
            // Hidden
            imageView.setVisibility(View.GONE);
        }
    }

    public static void setBatteryIcon(ImageView imageView, Member member) {
        if (member.isUserMember()) {
            imageView.setVisibility(View.VISIBLE);

            User user = AppUtils.getApp(imageView.getContext()).getMemberUser(member);

            // Levels above 60 show full, 15 and below show low, and 16 to 60 show half; e.g. 60 is
            // half and 61 is full.
            if (user.getBatteryLevel() != null) {
                if (user.getBatteryLevel() > 60) {
                    imageView.setImageResource(R.drawable.battery_full);
                } else if (user.getBatteryLevel() <= 15) {
                    imageView.setImageResource(R.drawable.battery_low);
                } else {
                    imageView.setImageResource(R.drawable.battery_half);
                }

                imageView.setVisibility(View.VISIBLE);
            } else {
                // Unknown
                imageView.setVisibility(View.GONE);
            }
        } else {
            // Hidden
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Copies plain text under the given label and then shows the given string resource as a toast.
     */
    public static void copyToClipboard(Context context, String clipLabel, String clipText, int messageStringId) {
        ClipData clip = ClipData.newPlainText(clipLabel, clipText);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);

        UiUtils.showToast(context, context.getString(messageStringId));
    }

    /**
     * On Android N and later the legacy mode is passed explicitly; older versions use the
     * single-argument call it replaces.
     */
    @SuppressWarnings("deprecation")
    public static Spanned parseHtml(String html) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(html);
    }

    /**
     * Compares class names against every running service the system reports, so a match means some
     * instance of that service class is running.
     */
    public static boolean isServiceRunning(Context context, Class<? extends Service> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCharging(Context context) {
        // Are we charging / charged?
        Intent intent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A missing battery intent counts as 0, which matches neither plug type, so the result is
        // false.
        int status = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : 0;
        // Only AC and USB power count as charging here.
        return status == BatteryManager.BATTERY_PLUGGED_AC
                || status == BatteryManager.BATTERY_PLUGGED_USB;
    }

    /**
     * Starts an external location fix when location is enabled, or offers to open location
     * settings; either way the returned promise is resolved at once, before any fix arrives or the
     * dialog is answered.
     */
    public static ApiPromise<Void> requestLocationUpdate(final Context context) {
        final ApiPromise<Void> promise = new ApiPromise<Void>();
        if (LocationHelper.isLocationEnabled(context)) {
            Log.d(TAG, "Updating user location...");
            // The external mode tells the tracker the fix was asked for from outside its own
            // schedule.
            LocationTracker.getInstance(context).locate(LocationTracker.LOCATION_MODE_EXTERNAL);

            // Toast
            UiUtils.showToast(context, context.getString(R.string.message_location_will_be_updated));
        } else {
            ActionDialog dialog = new ActionDialog(context, context.getString(
                    R.string.dialog_location_services_is_off),
                    context.getString(R.string.dialog_enable_location_services_message));
            dialog.setPositiveButton(context.getString(R.string.dialog_activate),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system location source settings so the user can enable
                            // location themselves.
                            Intent gpsOptionsIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            context.startActivity(gpsOptionsIntent);
                        }
                    });
            dialog.setNegativeButton(context.getString(R.string.dialog_not_now),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            dialog.showDialog();
        }
        // Resolving here, after both branches, means callers learn only that the request was made.
        promise.resolve(null);
        return promise;
    }

    /**
     * Asks the server to request the user's location in the circle; the returned promise resolves
     * when the request is sent and is rejected with the API error otherwise.
     */
    public static ApiPromise<Void> requestUserLocation(final Context context, final View view,
                                                       final User user, Circle circle) {
        Log.d(TAG, String.format("Requesting location of user %d...", user.getId()));

        final ApiPromise<Void> promise = new ApiPromise<Void>();

        // Toast
        UiUtils.showToast(context, context.getString(
                R.string.activity_circle_message_sending_location_request));

        ApiServices.getInstance(context).getCircleService().requestLocation(user, circle)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void locationRequested) {
                        // Notify the app user that the location request was sent
                        UiUtils.showNotification(context,
                                UiUtils.getUserNotificationId(user, 5),
                                AvatarLoader.getUserAvatar(context, user),
                                context.getString(R.string.notification_requesting_user_location,
                                        user.getFirstName()),
                                context.getString(
                                        R.string.notification_requesting_user_location_description,
                                        user.getFirstName()),
                                null, true, false);
                        promise.resolve(null);
                    }
                }).fail(new FailCallback<APIException>() {
            @Override
            public void onFail(APIException e) {
                Log.e(TAG, String.format("Error requesting location of user %d", user.getId()), e);
                // An already requested key is not treated as a failure in the UI and gets a
                // snackbar naming the user; any other error goes through the generic error
                // display.
                if ("user.location.alreadyRequested".equals(e.getKey())) {
                    UiUtils.showSnackbar(view, context.getString(
                            R.string.activity_circle_message_error_location_request_already_sent,
                            user.getFirstName()));
                } else {
                    UiUtils.showError(view, e, context.getString(
                            R.string.activity_circle_message_error_requesting_user_location));
                }
                // The promise is rejected after the message is shown, so callers still see the
                // failure even when the UI has already reported it.
                promise.rejectWithError(e);
            }
        });

        return promise;
    }
}
