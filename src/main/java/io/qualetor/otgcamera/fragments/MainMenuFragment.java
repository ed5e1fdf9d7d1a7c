/*
 * Builds the main menu, where each button pushes a new instance of its matching fragment class,
 * and shows the battery percentage passed in by the activity. The layout theme depends on
 * orientation, and a real orientation change detaches and reattaches the fragment so onCreateView
 * inflates again with the other theme. A hidden touch gesture on the settings button sets
 * KioskMode.mIsChoiceUnlocked, which is cleared each time the menu becomes visible. Battery values
 * are cached so that a newly inflated view can show them at once.
 */
package io.qualetor.otgcamera.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.qualetor.otgcamera.KioskMode;
import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;

public class MainMenuFragment extends MainActivity.FragmentBase {

    /**
     * Parallel to mFragmentClasses: the button at index i opens the class at index i, so both
     * arrays must keep the same length and order.
     */
    private static final int[] mButtonIds = new int[] {
            R.id.main_menu_about,
            R.id.main_menu_settings,
            R.id.main_menu_inubate,
            R.id.main_menu_recordings,
            R.id.main_menu_tutorials,
            R.id.main_menu_order_and_service,
            R.id.main_menu_prif,
    };
    
    private static final Class[] mFragmentClasses = new Class[] {
            AboutFragment.class,
            SettingsFragment.class,
            IntubateFragment.class,
            RecordingListFragment.class,
            TutorialFragment.class,
            OrdersAndServiceFragment.class,
            PrifFragment.class,
    };



    private ImageView batteryIcon;
    private TextView batteryPercentageText;
    private Boolean cachedChargingState = null;
    private float cachedBatteryPercentage = Float.NaN;
    private Boolean cachedIsPortrait = null;

    /**
     * Gesture steps in order: release above, then right of, then below, then left of the button.
     */
    private enum LockSequenceState {seqNotInitiated, seqSlidUp, seqSlidRight, seqSlidDown, seqComplete}
    LockSequenceState lockSequenceState = LockSequenceState.seqNotInitiated;

    @Override
    public void onFragmentBecameVisible()
    {
        super.onFragmentBecameVisible();
        // Every return to the menu locks again, so the gesture must be done anew.
        lockSequenceState = LockSequenceState.seqNotInitiated;
        KioskMode.mIsChoiceUnlocked = false;

        // appear in proper orientation
        if(cachedIsPortrait != null)
            onOrientationChanged(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Stored so onOrientationChanged can tell whether the orientation really changed.
        cachedIsPortrait = isPortrait;

        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), isPortrait ? R.style.MainMenu_Portrait : R.style.MainMenu_Landscape);
        // The cloned inflater carries the orientation theme, so styled attributes in the layout
        // take portrait or landscape values.
        LayoutInflater localInflater = inflater.cloneInContext(ctw);

        final View view = localInflater.inflate(R.layout.fragment_main_menu, container, false);

        batteryIcon = (ImageView) view.findViewById(R.id.main_menu_battery_image_view);
        batteryPercentageText = (TextView) view.findViewById(R.id.main_menu_battery_percentage_text);

        for (int i = 0; i < mButtonIds.length; ++i) {
            final ImageButton button = (ImageButton) view.findViewById(mButtonIds[i]);
            final int buttonIndex = i;
            View.OnClickListener listener = newButton -> {
                // Reflection needs a public no-argument constructor; if newInstance fails, the
                // click does nothing.
                Class fragmentToPush = mFragmentClasses[buttonIndex];
                if (fragmentToPush != null) {
                    try {
                        // Any navigation resets a partial gesture.
                        lockSequenceState = LockSequenceState.seqNotInitiated;
                        pushFragment((MainActivity.FragmentBase) mFragmentClasses[buttonIndex].newInstance());
                    } catch (java.lang.ReflectiveOperationException ex0) {

                    }
                }
            };

            // in case we clicked on the back panel/icon, pass to true button
            button.setOnClickListener(listener);
            ((ViewGroup) button.getParent()).setOnClickListener(listener);

            // hidden unlock sequence on the settings button: release above, then right, then below, then left of it
            if(mButtonIds[i] == R.id.main_menu_settings)
            {
                // Returns false so normal click handling still runs; only ACTION_UP counts, judged
                // by where the finger was lifted.
                button.setOnTouchListener((caller,event) -> {
                    if(lockSequenceState == LockSequenceState.seqComplete)
                        return false;
                    if(event.getActionMasked() == MotionEvent.ACTION_UP) {
                        float x = event.getX();
                        float y = event.getY();
                        // Each axis maps to -1 before the button, 0 within it, or 1 past it; for
                        // example y = -5 gives yog = -1 (above), and x = width + 3 gives xog = 1
                        // (right).
                        int xog = x >= 0 ? (x < button.getWidth() ? 0 : 1) : -1;
                        int yog = y >= 0 ? (y < button.getHeight() ? 0 : 1) : -1;

                        // released diagonally outside the button
                        if (xog != 0 && yog != 0)
                            lockSequenceState = LockSequenceState.seqNotInitiated;
                        else {
                            // Each step advances only from the step before it; a release on the
                            // wrong side or inside the button resets to the start.
                            switch (lockSequenceState) {
                                case seqSlidUp:
                                    lockSequenceState = (xog > 0) ? LockSequenceState.seqSlidRight : LockSequenceState.seqNotInitiated;
                                    break;
                                case seqSlidRight:
                                    lockSequenceState = (yog > 0) ? LockSequenceState.seqSlidDown : LockSequenceState.seqNotInitiated;
                                    break;
                                case seqSlidDown:
                                    lockSequenceState = (xog < 0) ? LockSequenceState.seqComplete : LockSequenceState.seqNotInitiated;
                                    break;
                                case seqComplete:
                                    if (xog != 0 || yog != 0)
                                        lockSequenceState = LockSequenceState.seqNotInitiated;
                            }
                            // A release above starts the sequence, even right after a reset, so a
                            // wrong move that ends above counts as step one again.
                            if (lockSequenceState == LockSequenceState.seqNotInitiated && yog < 0)
                                lockSequenceState = LockSequenceState.seqSlidUp;
                        }
                    }
                    // Updated on every touch event the handler sees; once complete, the early
                    // return keeps it true until onFragmentBecameVisible clears it.
                    KioskMode.mIsChoiceUnlocked = (lockSequenceState == LockSequenceState.seqComplete);
                    return false;
                });
            }
        }
        // Replays the cached battery state into the newly inflated view.
        if(cachedChargingState != null && cachedBatteryPercentage != Float.NaN)
            onBatteryStatusUpdate(cachedChargingState, cachedBatteryPercentage);

        return view;
    }

    @Override
    public void onBatteryStatusUpdate(boolean isCharging, float percentage) {
        // The float percentage is formatted through a string resource fetched from the shared main
        // activity.
        batteryPercentageText.setText(MainActivity.getSharedMainActivity().getString(R.string.main_menu_battery_percentage_text, percentage));
        cachedChargingState = isCharging;
        cachedBatteryPercentage = percentage;
    }

    @Override
    public void onOrientationChanged(boolean isPortrait) {
        // Acts only after the first inflation and only on a real change; commitAllowingStateLoss
        // lets the rebuild run even after state has been saved.
        if(cachedIsPortrait != null && cachedIsPortrait != isPortrait) {
            cachedIsPortrait = isPortrait;
            getFragmentManager().beginTransaction().detach(MainMenuFragment.this).attach(MainMenuFragment.this).commitAllowingStateLoss();
        }
    }

}
