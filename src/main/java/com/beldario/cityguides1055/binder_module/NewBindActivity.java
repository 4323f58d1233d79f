package com.beldario.cityguides1055.binder_module;

/**
 * Menu type "apps_relations": the same list of related guides from the extra url as
 * RegionBindActivity (MyTaskGet answers it under that type).
 */
public class NewBindActivity extends RegionBindActivity {
}
