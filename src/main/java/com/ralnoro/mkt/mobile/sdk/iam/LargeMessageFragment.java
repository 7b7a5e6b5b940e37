/*
 * Shows a large in-app message as a dialog. onCreateView turns the JSON push-data argument into
 * PushData and builds a LargeIAMRootView from it, the bitmap-parcel argument and the saved state,
 * passing this fragment as the dismiss listener. onResume and onCancel are then forwarded to that
 * view. Parsed push data is kept on the instance, so a later onCreateView reuses it instead of
 * parsing again.
 */
package com.ralnoro.mkt.mobile.sdk.iam;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ralnoro.mkt.mobile.sdk.JsonHandler;

public class LargeMessageFragment extends DialogFragment implements LargeIAMRootView.DismissListener{
    private static final String TAG = LargeMessageFragment.class.getSimpleName();

    public static final String ARG_BMP_PARCEL = "bmp_parcel";
    public static final String ARG_PUSH_DATA = "push_data";

    private PushData pushData;

    private LargeIAMRootView rootLayout;

    @Override
    public void onResume() {
        super.onResume();

        // rootLayout is only assigned in onCreateView, so forwarding is skipped while no view has
        // been built.
        if (rootLayout != null)
            rootLayout.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // The window feature must be requested before any content is added, which is why it is
        // done here before onCreateView attaches the view.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ColorDrawable(0) is fully transparent, so only the root view's own drawing is visible
        // instead of the dialog's default background.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        if (pushData == null)
            pushData = (PushData) new JsonHandler().fromJson(getArguments().getString(ARG_PUSH_DATA), PushData.class);

        String bmpParcel = getArguments().getString(ARG_BMP_PARCEL);

        rootLayout = new LargeIAMRootView(getActivity(), pushData,
                savedInstanceState, bmpParcel, this);
        return rootLayout;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (rootLayout != null) {
            // Lets the view react when the dialog is cancelled, for example by the back button.
            rootLayout.onCancel();
        }
    }

}
