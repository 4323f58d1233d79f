/*
 * A composite view that shows a picture together with an info icon and an optional photo count,
 * and opens an attribution dialog from the icon. Each constructor chains to the three-argument
 * one, which inflates the layout into this RelativeLayout, binds the child views in init and then
 * applies XML attributes in setAttrs. Because init runs first, the setters always find their child
 * views. Callers then supply the picture with setImageByUrl and the attribution with setImageInfo.
 */
package com.beldario.cityguides1055.images;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.cityguides1055.R;
import com.beldario.cityguides1055.helper.Helper;
import com.beldario.cityguides1055.map_module.contact_page.ContactPageFragment;

import java.util.logging.Logger;

public class LicenseImageView extends RelativeLayout {

    ImageView image, info, morePhotoIcon;
    TextView photoAmount;
    Context context;
    Logger log = Helper.getMyLog(ContactPageFragment.class.getName());

    public LicenseImageView(Context context) {
        this(context,null);
    }

    public LicenseImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LicenseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        setAttrs(attrs);
    }

    private void init(Context context) {
        log.info("Init LicenceImageView");
        this.context = context;
        // Inflating with this view as root attaches the layout's views directly to it, so the
        // findViewById calls below search inside it.
        inflate(this.context, R.layout.license_imageview, this);

        image = (ImageView) findViewById(R.id.license_imageview_image);
        info = (ImageView) findViewById(R.id.license_imageview_info);
        morePhotoIcon = (ImageView) findViewById(R.id.license_imageview_more_photo);
        photoAmount = (TextView) findViewById(R.id.license_imageview_photo_amount);
    }

    private void setAttrs(AttributeSet attrs) {
        // When the view is built from code there is no AttributeSet, so both drawables keep
        // whatever the layout gives them.
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.LicenseImageView, 0, 0);
            setDefaultImage(ta.getDrawable(R.styleable.LicenseImageView_licenseDefaultImage));
            setInfoImage(ta.getDrawable(R.styleable.LicenseImageView_licenseInfoImage));
            // The TypedArray is a shared resource and must be recycled once read.
            ta.recycle();
        }
    }

    public void setDefaultImage(Drawable drawable) {
        image.setImageDrawable(drawable);
    }

    /**
     * Picasso shows the no-image drawable while loading and keeps it on failure; a later call for
     * the same view replaces the pending request.
     */
    public void setImageByUrl(String url) {
        Picasso.with(context)
                .load(url)
                .error(R.drawable.ic_noimage_big)
                .placeholder(R.drawable.ic_noimage_big)
                .into(image);
    }

    public void setImageInfo(final String author, final String pageUrl, final String licenseName) {
        info.setVisibility(View.VISIBLE);
        info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    // The dialog is built anew on every tap from the values captured when
                    // setImageInfo was called.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    View dialogView = View.inflate(context, R.layout.license_imageview_alert, null);
                    TextView alertAuthor = (TextView) dialogView.findViewById(R.id.license_imageview_alert_author);
                    TextView alertPageUrl = (TextView) dialogView.findViewById(R.id.license_imageview_alert_license);
                    TextView alertLicense = (TextView) dialogView.findViewById(R.id.license_imageview_alert_link);
                    // LinkMovementMethod makes the anchors produced by Html.fromHtml clickable;
                    // the license name goes into the view with the "license" id and the page URL
                    // into the one with the "link" id.
                    alertAuthor.setMovementMethod(LinkMovementMethod.getInstance());
                    alertAuthor.setText(Html.fromHtml(author));
                    alertPageUrl.setMovementMethod(LinkMovementMethod.getInstance());
                    alertPageUrl.setText(Html.fromHtml(licenseName));
                    alertLicense.setMovementMethod(LinkMovementMethod.getInstance());
                    alertLicense.setText(Html.fromHtml(pageUrl));
                    builder.setView(dialogView);

                    builder.setPositiveButton(context.getString(android.R.string.ok),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing but close the dialog
                            }
                    });

                    builder.show();
                }
        });
    }

    /**
     * Function set scale type for image.
     * @param type - type of scale: 0=CENTER_CROP, 1=CENTER, 2=CENTER_INSIDE, 3=FIT_CENTER
     */
    public void setImageScaleType(int type) {
        // Any value other than 0 to 3 leaves the current scale type unchanged.
        if (type == 0) {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        else if (type == 1) {
            image.setScaleType(ImageView.ScaleType.CENTER);
        }
        else if (type == 2) {
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        else if (type == 3) {
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    public void setInfoImage(Drawable drawable) {
        info.setImageDrawable(drawable);
    }

    public void setPhotoAmount(String amount) {
        // Both the more-photos icon and the count are made visible on the first call, and nothing
        // in this class hides them again.
        morePhotoIcon.setVisibility(VISIBLE);
        photoAmount.setVisibility(VISIBLE);
        photoAmount.setText(amount);
    }
}
