/*
 * Builds one gallery page: onCreateView reads the picture URL, author, page URL (stored under
 * "pic_name") and license from the fragment arguments and hands them to a LicenseImageView, which
 * loads the picture and offers the attribution dialog.
 */
package com.beldario.cityguides1055.images;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldario.cityguides1055.R;

public class GalleryFragment extends Fragment{
    LicenseImageView imageView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must have been set on the fragment before its view is created.
        Bundle args = getArguments();
        String url = args.getString("pic_url");
        String picAuthor = args.getString("pic_author");
        String picPageUrl = args.getString("pic_name");
        String picLicense = args.getString("pic_license");

        View view = inflater.inflate(R.layout.gallery_fragment,container,false);
        imageView = (LicenseImageView)view.findViewById(R.id.gallery_fragment_image);
        imageView.setImageInfo(picAuthor,picPageUrl,picLicense);
        imageView.setImageByUrl(url);
        // 3 selects FIT_CENTER, so the whole picture fits inside the page.
        imageView.setImageScaleType(3);

        return view;
    }
}
