// Plain stand-in for Baidu Frontia's FrontiaApplication (Baidu push SDK, served by no registry).
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
