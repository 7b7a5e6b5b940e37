/*
 * Shows a small in-app message as an ordinary fragment inside the activity's layout rather than as
 * a dialog. Each onCreateView parses the push-data JSON argument again and builds a
 * SmallIAMRootView with this fragment as its dismiss listener. The view is built only on API 23 or
 * later. When the view asks to close, dismiss removes the fragment through the activity's fragment
 * manager.
 */
package com.ralnoro.mkt.mobile.sdk.iam;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnoro.mkt.mobile.sdk.JsonHandler;

public class SmallMessageFragment extends Fragment implements SmallIAMRootView.DismissListener {
    private static final String TAG = SmallMessageFragment.class.getSimpleName();

    public static final String ARG_BMP_PARCEL = "bmp_parcel";
    public static final String ARG_PUSH_DATA = "push_data";

    private PushData pushData;
    private SmallIAMRootView root;

    @Override
    public void onResume() {
        super.onResume();

        if (root != null)
            root.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pushData = (PushData) new JsonHandler().fromJson(getArguments().getString(ARG_PUSH_DATA), PushData.class);

        String bmpParcel = getArguments().getString(ARG_BMP_PARCEL);
        // android.app.Fragment.getContext() exists only from API 23, the level this branch
        // requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            root = new SmallIAMRootView(getContext(), pushData,
                    savedInstanceState, bmpParcel, this);
        }
        else{
            Log.w(TAG, "Unable to create IAM, unexpected platform version " + Build.VERSION.SDK_INT);
        }
        // Below API 23 this returns null, so the fragment shows no UI, and onResume skips
        // forwarding because root stays null.
        return root;
    }

    @Override
    public void dismiss() {
        //We have to just nuke this whole fragment
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }
}
