package com.beldario.cityguides1055.map_module.contact_page;

import android.support.v4.app.Fragment;

/**
 * Fragment of the contact pages. Nothing places it yet; LicenseImageView names its logger after
 * it.
 */
public class ContactPageFragment extends Fragment {
}
