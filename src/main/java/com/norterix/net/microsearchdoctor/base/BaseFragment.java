package com.norterix.net.microsearchdoctor.base;

import android.support.v4.app.Fragment;

/**
 * 各模块页面（ViewPager、标签页）的 Fragment 基类
 */
public class BaseFragment extends Fragment {
}
