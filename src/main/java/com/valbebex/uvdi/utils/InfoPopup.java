/*
 * Shows a centred info dialog with three actions: close it, open the FAQ screen, or call the
 * helpline. The FAQ and helpline actions log a Flurry event, and every action dismisses the
 * dialog.
 */
package com.valbebex.uvdi.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valbebex.uvdi.FaqWebView;
import com.valbebex.uvdi.R;
import com.flurry.android.FlurryAgent;

public class InfoPopup {

    /**
     * mContext must be an Activity, because the FAQ handler casts it to apply the slide
     * transition; any other context type makes that click throw.
     */
    public void showInfoPopup(final Context mContext) {


        final Dialog dialog = new Dialog(mContext, R.style.FullHeightDialog);

        dialog.setContentView(R.layout.info_popup);

        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        final ImageView cancelDialog = (ImageView) dialog.findViewById(R.id.cancelDialog);

        cancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        RelativeLayout faq_button = (RelativeLayout) dialog.findViewById(R.id.faq_button);
        faq_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                FlurryAgent.logEvent("vendor.example button Clicked");

                Intent intent = new Intent(mContext, FaqWebView.class);
                mContext.startActivity(intent);
                ((Activity) mContext).overridePendingTransition(R.anim.slide_out, R.anim.slide_in);

                dialog.dismiss();

            }
        });

        RelativeLayout helpline_button = (RelativeLayout) dialog.findViewById(R.id.helpline_button);
        helpline_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the telephony check, so the popup closes whether the call
                // starts or the toast is shown.
                dialog.dismiss();


                FlurryAgent.logEvent("Contact Helpline Button Clicked");

                // ACTION_CALL places the call directly rather than only opening the dialer;
                // without telephony a short toast is shown instead.
                if (UvdiUtils.isTelephonyEnabled(mContext)) {
                    String number = "8005550100";
                    Intent callIntent = new Intent(Intent.ACTION_CALL);

                    callIntent.setData(Uri.parse("tel:" + number));
                    mContext.startActivity(callIntent);
                } else {
                    Toast.makeText(mContext, "Sim Not Available", Toast.LENGTH_SHORT).show();
                }


            }
        });

        dialog.show();

    }

}
