/*
 * Shows a large in-app message as a borderless dialog whose content is a LargeIAMRootView built
 * from the push data and local graphic path passed in its arguments. User actions and dismissals
 * from that view come back through this fragment's listener methods. Each one forwards them to the
 * listener set by the caller and then closes the dialog. The listener is held only in a field, so
 * a recreated fragment reports nothing until setInAppActionListener is called again.
 */
package com.ralnoro.mkt.mobile.sdk.iam;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.util.ImageHandler;

/**
 * AndroidX {@link DialogFragment} that displays the large alert.
 */

public class LargeMessageFragmentX extends DialogFragment implements BaseRootView.InAppActionListener, InAppFragmentInterface {

    private static final String TAG = LargeMessageFragmentX.class.getSimpleName();

    private PushData pushData;
    private LargeIAMRootView rootLayout;
    private BaseRootView.InAppActionListener inAppActionListener;

    @Override
    public void onResume() {
        super.onResume();
        // Fixes the view to 320 by 480 in portrait and 480 by 320 otherwise, each value passed
        // through ImageHandler.pixelsToDip. It runs on every resume, so a rotation swaps the
        // dimensions; it is skipped when onCreateView has not yet built the view.
        if (rootLayout != null) {
            FrameLayout.LayoutParams lp;
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                lp = new FrameLayout.LayoutParams(
                        ImageHandler.pixelsToDip(getActivity(), 320),
                        ImageHandler.pixelsToDip(getActivity(), 480));
            } else {
                lp = new FrameLayout.LayoutParams(
                        ImageHandler.pixelsToDip(getActivity(), 480),
                        ImageHandler.pixelsToDip(getActivity(), 320));
            }
            rootLayout.setLayoutParams(lp);
        }
    }

    @Override
    public void setInAppActionListener(BaseRootView.InAppActionListener listener) {
        this.inAppActionListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must be requested before the dialog's content is set, which happens after onCreateDialog
        // returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Parses the JSON stored under "push_data" only when no data is held yet, so a fragment
        // recreated from its arguments rebuilds the same message.
        if (pushData == null) {
            pushData = (PushData) InternalSingleton.get().getJsonHandler().fromJson(getArguments().getString("push_data"), PushData.class);
        }

        String bmpFile = getArguments().getString("bmp_parcel");

        rootLayout = new LargeIAMRootView(getActivity(), pushData, bmpFile);
        rootLayout.setInAppActionListener(this);
        return rootLayout;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog, such as with the back key, reports a dismissal to the caller
        // before the dialog closes.
        if (inAppActionListener != null) {
            inAppActionListener.onInAppMessageDismiss();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onInAppMessageAction(BaseRootView rootView, String event, String uri) {
        if (inAppActionListener != null) {
            inAppActionListener.onInAppMessageAction(rootView, event, uri);
        }
        dismiss();
    }

    @Override
    public void onInAppMessageDismiss() {
        if (inAppActionListener != null) {
            inAppActionListener.onInAppMessageDismiss();
        }
        dismiss();
    }

    @Override
    public void showInAppFragment(FragmentManager fragmentManager) {
        // The tag is the one MobileMessageHelper looks up to find a message already showing.
        show(fragmentManager, "sas.mobile.message.tag");
    }

    @Override
    public void dismissInAppFragment() {
        if (inAppActionListener != null) {
            inAppActionListener.onInAppMessageDismiss();
        }
        dismiss();
    }

}
